/*
 * Side menu dialog for the operator. It shows the profile from the user table, the app version and
 * the saved orientation choice, and routes clicks to closing, help, a connection check, logout, a
 * picture change, or a codes dialog on a long press of exit. The profile picture is stored as
 * base64 in the user table. A picture that fails to decode is replaced by a placeholder, cleared
 * in the database and requested again from the web service. Later picture changes arrive through a
 * listener registered with AsynckDona, which reloads the image from the database.
 */
package com.valderix.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.tools.AsynckDona;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;
import com.valderix.ws_calls.WsChangeProfilePic;

public class MenuOperator extends Dialog{

    private ImageView imgProfile;
    /**
     * The Activity kept for orientation changes and for building the follow-up Help and Codes
     * dialogs.
     */
    private Activity act;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A transparent window background lets only the layout's own drawing show.
        getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.menu_childs);

        //Buttons
        findViewById(R.id.mCimageViewClose).setOnClickListener(click);
        findViewById(R.id.mCtextViewOrders).setOnClickListener(click);
        findViewById(R.id.mCtextViewHelp).setOnClickListener(click);
        findViewById(R.id.mCtextViewExit).setOnClickListener(click);
        // Exit has a short click (logout) and a long click (codes dialog). The long listener
        // returns true, which consumes the press so logout does not also run.
        findViewById(R.id.mCtextViewExit).setOnLongClickListener(clickLong);
        findViewById(R.id.mClinearLayoutClose).setOnClickListener(click);
        findViewById(R.id.mCimageViewPic).setOnClickListener(click);
        findViewById(R.id.mCtextViewCheckInternet).setOnClickListener(click);

        // Only "P" or "L" checks a radio button; a missing or other value leaves both unchecked.
        // The checked state is set before the listener is attached, so restoring it does not save
        // or change the orientation again.
        String screenOri = Tools.getSharedStr(getContext(),"Info","Ori");
        if(screenOri!=null && screenOri.equals("P")){
            ((RadioButton)findViewById(R.id.mCradioButtonPortrait)).setChecked(true);
        }else if(screenOri!=null && screenOri.equals("L")){
            ((RadioButton)findViewById(R.id.mCradioButtonLandScape)).setChecked(true);
        }
        ((RadioGroup)findViewById(R.id.mCradioGroup)).setOnCheckedChangeListener(checkChange);

        //Version
        try {
            // If the package info can't be read, the exception is swallowed and the version label
            // keeps its layout text.
            String versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            ((TextView)findViewById(R.id.mCtextViewVersion)).setText(Tools.getString(getContext(),R.string.version)+" "+versionName);
        } catch (Exception e) {}

        imgProfile = (ImageView) findViewById(R.id.mCimageViewPic);
        SQLiteDatabase db = ToolsDataBase.initalizeDB(getContext());
        // Column order matters: indexes 0 to 5 below are userName, userType, userCelphone,
        // companyName, pic and userId.
        Cursor row = db.rawQuery("SELECT userName,userType,userCelphone,companyName,pic,userId FROM user", null);
        // Only the first row is used. With an empty table, name, description and picture keep
        // their layout defaults.
        if(row.moveToFirst()){
            ((TextView)findViewById(R.id.mCtextViewName)).setText(row.getString(0));
            // The description shows company, user type and phone on three lines.
            String desc = row.getString(3) +"\n"+row.getString(1)+"\n"+row.getString(2);
            ((TextView)findViewById(R.id.mCtextViewDesc)).setText(desc);

            String id = row.getString(5);
            // Pic strings shorter than 10 characters count as no picture, such as the empty value
            // written after a failed decode.
            if(row.getString(4).length()<10){
                imgProfile.setImageResource(R.drawable.missing);
            }else{
                try {
                    // User ids "Debug" and "Debug2" decode the picture without reduction; every
                    // other id goes through getImageFromBase642.
                    if(row.getString(5).equals("Debug")||row.getString(5).equals("Debug2")){
                        imgProfile.setImageBitmap(Tools.getImageFromBase64NoReduction(getContext(), row.getString(4)));
                    }else{
                        imgProfile.setImageBitmap(Tools.getImageFromBase642(getContext(), row.getString(4)));
                    }
                } catch (Exception e) {
                    Log.w("MO","Image Damaged:"+e.getMessage());
                    imgProfile.setImageResource(R.drawable.missing);
                    //clean to be sure bring the picture from the webservice
                    ToolsDataBase.updateTable(getContext(), "user", "SET pic='' WHERE id='1'");
                    // After the stored picture is cleared, the web service is asked to supply this
                    // user's picture again, with an empty value passed.
                    new WsChangeProfilePic(getContext(),id, "").execute();
                    Log.v("MO","REstoring Picure");
                }
            }
        }
        // The cursor and database are closed whether or not a row was found.
        ToolsDataBase.closeAll(row,db);
    }

    //Constructor
    public MenuOperator(Activity act) {
        super(act, R.style.AppBaseTheme);
        this.act = act;
    }

    View.OnClickListener click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch(v.getId()){
                case R.id.mCimageViewClose:
                    MenuOperator.this.cancel();
                    break;
                case R.id.mClinearLayoutClose:
                    MenuOperator.this.cancel();
                    break;
                case R.id.mCimageViewPic:
                    //Process for picture Change
                    Tools.takePicture(Start.c,"Foto",1888);
                    AsynckDona.setPictureChangeListener(pcListener);
                    break;
                case R.id.mCtextViewOrders:
                    MenuOperator.this.cancel();
                    break;
                case R.id.mCtextViewCheckInternet:

                    new CheckInternetConnection(getContext()).show();
                    break;
                case R.id.mCtextViewHelp:
                    MenuOperator.this.cancel();
                    // The menu closes before help opens, and Help is built on the stored Activity.
                    new Help(act).show();
                    break;
                case R.id.mCtextViewExit:
                    Tools.logout(getContext());
                    break;
            }
        }
    };

    AsynckDona.PictureChangeListener pcListener = new AsynckDona.PictureChangeListener() {
        @Override
        public void setOnChangePicture() {
            // Reads pic from the user table with no condition, then decodes it the same way as for
            // non-debug users.
            String base64=ToolsDataBase.getField(getContext(), "pic", "user", null);
            imgProfile.setImageBitmap(Tools.getImageFromBase642(getContext(), base64));
        }
    };

    View.OnLongClickListener clickLong = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {

            switch(v.getId()){
                case R.id.mCtextViewExit:
                    MenuOperator.this.cancel();
                    // A long press on exit closes the menu and opens Codes instead of logging out.
                    new Codes(act).show();
                    break;
            }

            return true;
        }
    };

    RadioGroup.OnCheckedChangeListener checkChange = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {

            switch (i){
                case R.id.mCradioButtonPortrait:
                    // The choice is saved before it is applied, so the next menu opening checks
                    // the matching radio button.
                    Tools.saveShared(act, "Info", "Ori", "P");
                    Tools.changeOrientation(act, "P");
                    break;
                case R.id.mCradioButtonLandScape:
                    Tools.saveShared(act, "Info", "Ori", "L");
                    Tools.changeOrientation(act, "L");
                    break;
            }
        }
    };

}
