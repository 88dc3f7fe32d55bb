/*
 * Fills a scrolling list with the stored event rows for one idc, oldest first, reading them off
 * the main thread. doInBackground packs each row's data, time and web columns into a JSON string
 * and publishes it, 20 ms apart; if a bitmap was passed, one last update with no values follows.
 * onProgressUpdate runs on the UI thread, inflates a row per update, picks its content and status
 * icon, appends it to the layout and scrolls to the bottom.
 */
package com.valderix.tools;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valderix.orbinetwork_trucking.R;

import java.util.Properties;

import org.json.JSONObject;

public class LoadNotificationToScreen extends AsyncTask<Void, String, Void>{

    Context c;
    LinearLayout lLayout;
    Bitmap sBitmap, fBm;
    ScrollView sView;
    String idc;
    /**
     * Loaded in the background; its values name the SOS flag keys read on the UI thread.
     */
    Properties p;
    public LoadNotificationToScreen(Context c, LinearLayout lLayout, ScrollView sView, String idc, Bitmap fBm){
        this.c=c;
        this.lLayout=lLayout;
        this.sView=sView;
        this.idc=idc;
        this.fBm=fBm;
    }

    protected Void doInBackground(Void... urls) {
        p = Tools.getPropertyFile(c);
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        // Rows come back in timeStamp order, so the list grows from oldest to newest.
        Cursor rec = db.rawQuery("SELECT * FROM events WHERE idc=? ORDER BY timeStamp ASC", new String[]{String.valueOf(idc)});
        Log.e("FrgNotification", "LoadRecs: "+rec.getCount()+" From IDC:"+idc);
        if (rec.moveToFirst()) {
            do {
                JSONObject notify = null;
                try {
                    notify = new JSONObject();
                    // Columns are read by index: 1 as data, 3 as time, 4 as web.
                    notify.put("data", rec.getString(1));
                    notify.put("time", rec.getString(3));
                    notify.put("web", rec.getString(4));
                } catch (Exception e) {
                }
                publishProgress(notify.toString());
                try{
                    // Spaces the published rows 20 ms apart.
                    Thread.sleep(20);
                }catch (Exception e){}
            }while (rec.moveToNext());
        }
        ToolsDataBase.closeAll(rec, db);
        if(fBm!=null){
            Log.e("LNTS", "Adding Image From File");
            sBitmap=fBm;
            // An update with no values, which onProgressUpdate turns into the image row.
            publishProgress();
        }
        ToolsDataBase.closeAll(rec, db);
        return null;
    }

    protected void onProgressUpdate(String... values) {
        LayoutInflater li = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Default row layout, replaced by the left-aligned one when the web flag is "1".
        View vi = li.inflate(R.layout.frg_notificate_child, lLayout, false);
        try {
            // With no values, values[0] throws and control goes to the catch block, which builds
            // the image row.
            JSONObject nObj = new JSONObject(values[0]);
            if(nObj.has("web") && nObj.getString("web").equals("1")){
                vi = li.inflate(R.layout.frg_notificate_child_left, lLayout, false);
            }
            // Data longer than 300 characters is treated as a base64 image that replaces the row's
            // first child.
            if(nObj.getString("data").length()>300){
                ImageView image = Tools.getImageFromBase64Noti(c, nObj.getString("data"));
                image.setPadding(20, 20, 0, 0);
                LinearLayout ln = (LinearLayout) vi.findViewById(R.id.fnClinearLayoutRoot);
                ln.removeViewAt(0);
                ln.addView(image, 0);
            }else{
                try {
                    JSONObject json = new JSONObject(nObj.getString("data"));
                    String texto = "";
                    String stringList = "";
                    // The flag keys come from the property file; each flag equal to 1 adds a line,
                    // e.g. ambulance 1, police 0, mechanic 1 lists the red-cross and mechanic
                    // strings before the position.
                    if (json.getInt(p.getProperty("SOS_AMBULANCE"))==1) {
                        stringList += c.getResources().getString(R.string.red_cross) + "\n";
                    }
                    if (json.getInt(p.getProperty("SOS_POLICE"))==1) {
                        stringList += c.getResources().getString(R.string.police) + "\n";
                    }
                    if (json.getInt(p.getProperty("SOS_MECHANIC"))==1) {
                        stringList += c.getResources().getString(R.string.mechanic) + "\n";
                    }
                    texto = c.getResources().getString(R.string.request_sos_title) + "\n"
                            + stringList+c.getResources().getString(R.string.at)+":\n"
                            + json.getString("latitude") + "," + json.getString("longitude");
                    ((TextView) vi.findViewById(R.id.fnCtextViewComment)).setText(texto);
                } catch (Exception e) {
                    // YO GOT Normal String
                    if(nObj.getString("data").equals("F")){
                        ((TextView) vi.findViewById(R.id.fnCtextViewComment)).setText(Tools.getString(c, R.string.starting_travel));
                    }else if (nObj.getString("data").contains("_valid")) {
                        // Reached when the data is not a JSON object with all three flags and both
                        // coordinates; e.g. "Delivered_valid7" shows "Delivered".
                        String comment = nObj.getString("data").split("_valid")[0];
                        ((TextView) vi.findViewById(R.id.fnCtextViewComment)).setText(comment);
                    } else {
                        ((TextView) vi.findViewById(R.id.fnCtextViewComment)).setText(nObj.getString("data"));
                    }
                }
            }
            String time = Tools.getTimeFormat(c,nObj.getString("time"));
            ((TextView) vi.findViewById(R.id.fnCtextViewDate)).setText(time);
            // Looks up the backup table by this row's time string.
            String isBack =  ToolsDataBase.getField(c, "timeStamp","backup","timeStamp='"+nObj.getString("time")+"'");
            if(nObj.has("web") && nObj.getString("web").equals("1")){
                ((TextView) vi.findViewById(R.id.fnCtextViewDate)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }else{
                // Non-web rows get the check-mark icon when the lookup returns "breakThis" and the
                // sand-clock icon otherwise.
                if (isBack.equals("breakThis")) {
                    ((TextView) vi.findViewById(R.id.fnCtextViewDate)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_neon, 0);
                } else {
                    ((TextView) vi.findViewById(R.id.fnCtextViewDate)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sand_clock, 0);
                }
            }
            // Only rows built without an exception are appended.
            lLayout.addView(vi);
        } catch (Exception e) {
            // Any failure while building a row drops that row. The bitmap is shown only for its own
            // update, the one with no values.
            Log.w("LNTS" ,"Error: "+e.getMessage());
            // NO IS THE IMAGE INSIDE NOTIFICATION
            if(sBitmap!=null && values.length==0){
                ImageView im = new ImageView(c);
                im.setImageBitmap(sBitmap);
                im.setPadding(20, 20, 0, 0);

                // Fixed 250 by 180 pixel image, vertically centred; the date shows
                // Tools.getTimeStamp() because the bitmap has no stored time.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        250,
                        180
                );
                params.gravity = Gravity.CENTER_VERTICAL;
                im.setLayoutParams(params);

                LinearLayout ln = (LinearLayout) vi.findViewById(R.id.fnClinearLayoutRoot);
                ln.removeViewAt(0);
                ln.addView(im,0);
                ((TextView) vi.findViewById(R.id.fnCtextViewDate)).setText(Tools.getTimeStamp());
                lLayout.addView(vi);
            }
        }
        // Runs after every update, including a dropped row.
        scrolBottom();
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void result) {
        // Scrolls once more after the last update.
        scrolBottom();
        super.onPostExecute(result);
    }

    private void scrolBottom(){
        // Posting the scroll lets it run after the newly added row is laid out, so FOCUS_DOWN
        // reaches the real bottom.
        sView.post(new Runnable() {
            @Override
            public void run() {
                sView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }
}
