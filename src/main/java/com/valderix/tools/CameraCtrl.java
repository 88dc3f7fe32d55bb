/*
 * Shows a live camera preview, scaled to fit its parent, and takes one JPEG at a time.
 * surfaceCreated opens the camera, turns the display by the sensor orientation and screen
 * rotation, and reads the preview size that onMeasure uses to keep the aspect ratio;
 * surfaceChanged then (re)starts the preview. A taken picture is decoded smaller, rotated and sent
 * with SendPicture, together with the task's idc and the last known point, then passed to the
 * listener. stop releases the camera, both when the surface goes and when opening fails.
 */
package com.valderix.tools;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.valderix.async.SendPicture;
import com.valderix.ws_calls.SendBackup;

/**
 * Camera preview of the Cam and CamX dialogs. A picture taken is rotated by the angle, handed to
 * onNewBitmap and sent for the task with SendPicture.
 */
@SuppressWarnings("deprecation")
public class CameraCtrl extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * FitToParent shows the whole preview inside the parent.
     */
    public enum LayoutMode {
        FitToParent
    }

    /**
     * Receives the rotated bitmap after its upload has been started.
     */
    public interface onNewBitmap {
        void updateLayout(Bitmap bm);
    }

    /**
     * Longest side of the bitmap handed on, which keeps the decoded picture small in memory.
     */
    private static final int MAX_SIDE = 1280;

    private Activity act;
    private int cameraId;
    private String taskId;
    private SendBackup.OnBackupSend oBsend;
    private onNewBitmap oNBitmap;
    private Camera camera;
    private Camera.Size previewSize;
    /**
     * Degrees the preview is turned. At 90 or 270, onMeasure swaps the preview's width and height.
     */
    private int displayOrientation;
    /**
     * Rotation applied to a picture; 90 is portrait, the value Cam gives for it, as CamX never sets it.
     */
    private int angle = 90;
    /**
     * Set from takePicture until the JPEG callback, so a second tap in that gap is ignored.
     */
    private boolean taking = false;

    public CameraCtrl(Activity act, int cameraId, LayoutMode mode, String taskId, SendBackup.OnBackupSend oBsend) {
        super(act);
        this.act = act;
        this.cameraId = cameraId;
        this.taskId = taskId;
        this.oBsend = oBsend;
        getHolder().addCallback(this);
    }

    public void setOnNewBitmap(onNewBitmap oNBitmap) {
        this.oNBitmap = oNBitmap;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Fails when the camera is busy or missing; the catch then releases anything already
            // opened.
            camera = Camera.open(cameraId);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int degrees = 0;
            switch (act.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }
            // Examples: sensor 90 with the screen at 0 gives 90; sensor 90 with the screen at 90
            // gives 0. Adding 360 keeps the result non-negative, e.g. sensor 0 with the screen at
            // 270 gives 90.
            displayOrientation = (info.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(displayOrientation);
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewDisplay(holder);
            // Measures again now that previewSize is known.
            requestLayout();
        } catch (Exception e) {
            Log.e("CameraCtrl", "Camera not available: " + e);
            stop();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // camera is null when opening failed.
        if (camera == null)
            return;
        try {
            // The preview first starts here; stopping first lets a size change restart it cleanly.
            camera.stopPreview();
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stop();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // Until the preview size is known, the view takes all the space it is offered.
        if (previewSize == null || w == 0 || h == 0) {
            setMeasuredDimension(w, h);
            return;
        }
        boolean turned = displayOrientation % 180 != 0;
        float pw = turned ? previewSize.height : previewSize.width;
        float ph = turned ? previewSize.width : previewSize.height;
        // Example: preview 1280x720 turned 90 gives 720x1280. In 1080x1920 the scale is 1.5,
        // giving 1080x1920; in 1080x1600 the scale is min(1.5, 1.25) = 1.25, giving 900x1600.
        float scale = Math.min(w / pw, h / ph);
        setMeasuredDimension((int) (pw * scale), (int) (ph * scale));
    }

    public void takePicture() {
        if (camera == null || taking)
            return;
        taking = true;
        // Only the JPEG callback is given; shutter and raw are null.
        camera.takePicture(null, null, jpeg);
    }

    private Camera.PictureCallback jpeg = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera cam) {
            // Cleared first, so a picture that fails to decode still allows a new one.
            taking = false;
            Bitmap bm = Tools.decodeSampled(data, MAX_SIDE);
            // A failed decode drops the picture: nothing is sent and the listener is not called.
            if (bm == null)
                return;
            bm = Tools.rotate(bm, angle);
            new SendPicture(act, taskId, bm, getIdc(), oBsend, null, Tools.getLastKnowGPoint(act)).execute();
            if (oNBitmap != null)
                oNBitmap.updateLayout(bm);
            try {
                // The dialogs close on the new bitmap, which stops the camera.
                if (camera != null)
                    camera.startPreview();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Reads the idc of the task's row. It is null without a task id or without a matching row.
     */
    private String getIdc() {
        if (taskId == null)
            return null;
        SQLiteDatabase db = ToolsDataBase.initDbRead(act);
        Cursor row = db.query("data", new String[]{"idc"}, "id=?", new String[]{taskId}, null, null, null);
        String idc = row.moveToFirst() ? row.getString(0) : null;
        row.close();
        db.close();
        return idc;
    }

    /**
     * Releases the camera; safe to call again or after the camera is gone.
     */
    public void stop() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception e) {
            }
            camera.release();
            // Nulling camera makes stop safe to repeat and makes the null checks elsewhere skip a
            // released camera.
            camera = null;
        }
        taking = false;
    }
}
