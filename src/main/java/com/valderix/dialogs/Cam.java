/*
 * Shows a full-screen translucent camera dialog whose CameraCtrl preview, built from the task id
 * and backup callback, sits behind the layout's views. Tapping the shutter image passes the
 * current orientation angle to the preview and takes a picture. When the bitmap comes back, a
 * timestamped thumbnail row is appended to the caller's list, the list scrolls to the end and the
 * dialog closes. An orientation listener turns the shutter image with the device, and clean()
 * releases the listener and preview on every close path.
 */
package com.valderix.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valderix.orbinetwork_trucking.R;
import com.valderix.tools.CameraCtrl;
import com.valderix.tools.Tools;
import com.valderix.ws_calls.SendBackup;

public class Cam extends Dialog {

    Activity act;

    LinearLayout lLayoutChilds;

    private String taskId;

    private ImageView img;

    /**
     * lastRotation is the angle handed to CameraCtrl.setAngle on each shot; lastRotationReal is
     * the last value passed as the final argument of Tools.rotateView. Both are 0 until an
     * orientation event changes them.
     */
    private int lastRotation;
    private int lastRotationReal;

    private final static int delay = 500000;
    private OrientationEventListener oE;

    private RelativeLayout rLayout;

    private CameraCtrl mPreview;

    private SensorManager sManager;
    private Sensor sensor;

    SendBackup.OnBackupSend oBsend;

    View.OnClickListener click = new View.OnClickListener() {


        @Override
        public void onClick(View view) {
            Log.e("Cam", "Taking Pictures");
            // The angle is read at tap time, so the shot uses whatever bucket the listener last
            // recorded.
            mPreview.setAngle(lastRotation);
            mPreview.takePicture();
            Tools.playDefaultSoundCamera(getContext());
        }
    };

    /**
     * Runs once per captured picture: a 250x180 thumbnail of the bitmap replaces the first view of
     * the inflated row, the row gets the current time, and the dialog closes afterwards.
     */
    CameraCtrl.onNewBitmap oNBitmap = new CameraCtrl.onNewBitmap() {

        @Override
        public void updateLayout(final Bitmap bm) {
            LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v = inflater.inflate(R.layout.frg_notificate_child, lLayoutChilds, false);
            ImageView imgX = new ImageView(act);
            imgX.setImageBitmap(bm);
            imgX.setPadding(20, 20, 0, 0);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(250, 180);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            imgX.setLayoutParams(layoutParams);

            LinearLayout lLayoutRoot = (LinearLayout) v.findViewById(R.id.fnClinearLayoutRoot);
            // Index 0 is swapped out, so the child layout's row root must keep the view to be
            // replaced as its first child.
            lLayoutRoot.removeViewAt(0);
            lLayoutRoot.addView(imgX, 0);

            TextView textViewDate = (TextView) v.findViewById(R.id.fnCtextViewDate);
            textViewDate.setText(Tools.getTimeFormat(act, System.currentTimeMillis()));


            // Without a list the row is built and discarded, but the dialog still closes.
            if (lLayoutChilds != null) {
                lLayoutChilds.addView(v);

                ((ScrollView) lLayoutChilds.getParent()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((ScrollView) lLayoutChilds.getParent()).fullScroll(View.FOCUS_DOWN);
                    }
                });
            }

            // Closing the dialog leads to onStop, which runs clean() and stops the preview.
            cancel();
        }
    };

    public Cam(Activity act, LinearLayout lLayoutChilds, String taskId, SendBackup.OnBackupSend oBsend) {
        super(act, android.R.style.Theme_Translucent_NoTitleBar);
        this.act = act;
        this.lLayoutChilds = lLayoutChilds;
        this.taskId = taskId;
        this.oBsend = oBsend;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cam);


        rLayout = (RelativeLayout) findViewById(R.id.CrelativeLayoutRoot);

        //Create the camera preview and place it behind the other views of the layout.
        mPreview = new CameraCtrl(act, 0, CameraCtrl.LayoutMode.FitToParent, taskId, oBsend);
        RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rLayout.addView(mPreview, 0, previewLayoutParams);

        mPreview.setOnNewBitmap(oNBitmap);

        img = (ImageView) findViewById(R.id.CImageView);
        img.setOnClickListener(click);


        // Buckets the 0 to 359 degree reading into four quarters, and each branch acts only when
        // the bucket changes, so steady readings do not re-animate the image. Example: a reading
        // of 100 takes the first branch, giving lastRotation 180 and lastRotationReal 270.
        oE = new OrientationEventListener(act, SensorManager.SENSOR_DELAY_NORMAL) {
            public void onOrientationChanged(int orientation) {
                if (orientation < 315 && orientation >= 45) {
                    //LANDSCAPE
                    if (orientation >= 45 && orientation < 135) {
                        if (lastRotation != 180) {
                            Tools.rotateView(img, 0, 270);
                            lastRotation = 180;
                            lastRotationReal = 270;
                        }
                    }

                    //REVERSE PORTRAIT
                    else if (orientation >= 135 && orientation < 225) {
                        if (lastRotation != 270) {
                            Tools.rotateView(img, lastRotationReal, 180);
                            lastRotation = 270;
                            lastRotationReal = 180;
                        }
                    }

                    //REVERSE LANDSCAPE
                    else if (orientation >= 225 && orientation < 315 && lastRotation != 0) {
                        Tools.rotateView(img, 270, 90);
                        lastRotation = 0;
                        lastRotationReal = 90;
                    }
                }

                //PORTRAIT
                else if (lastRotation != 90) {
                    Tools.rotateView(img, 0, 0);
                    lastRotation = 90;
                    lastRotationReal = 0;
                }
            }
        };

        oE.enable();
    }

    public void onBackPressed() {
        clean();
        super.onBackPressed();
    }

    protected void onStop() {
        clean();
        super.onStop();
    }

    public void onDetachedFromWindow() {
        clean();
        super.onDetachedFromWindow();
    }

    /**
     * Back press, stop and detach all call this, so it can run more than once; the guards swallow
     * the errors from a preview that is already null.
     */
    public void clean() {
        oE.disable();
        try {
            cancel();
        } catch (Exception e) {
        }
        try {
            mPreview.stop();
        } catch (Exception e) {
        }
        try {
            rLayout.removeView(mPreview);
        } catch (Exception e) {
        }
        mPreview = null;
    }
}
