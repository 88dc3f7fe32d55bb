/*
 * Turns a bitmap into a base64 JPEG, records it as an image event, and queues it as one grouped
 * backup message before starting the backup send. When the task is not inside a geo-fence, the
 * picture is attached to every data row whose status equals the "start" or "loadingLeave"
 * property. Otherwise it goes only to the given idc.
 */
package com.valderix.async;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;

import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;
import com.valderix.ws_calls.SendBackup;
import com.valderix.ws_calls.WsTruckEvent;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class SendPicture extends AsyncTask<Void, Void, Void> {
    /**
     * Context of the activity
     */
    private Context c;
    /**
     * Bitmap to send
     */
    private Bitmap bm;
    /**
     * Listener to get the response from the server
     */
    private SendBackup.OnBackupSend oBSend;
    /**
     * Id the picture is attached to when inside the geo-fence
     */
    private String idc;
    /**
     * ID of the task
     */
    private String taskId;
    /**
     * Actual location
     */
    private GeoPoint gPoint;
    /**
     * Listener to get response after succesful send shapshot to start again backup
     */
    private WsTruckEvent.OnBackupSend oBSendT;

    public SendPicture(Context c, String taskId, Bitmap bm, String idc, SendBackup.OnBackupSend oBSend, WsTruckEvent.OnBackupSend oBSendT, GeoPoint gPoint) {
        this.c = c;
        this.taskId = taskId;
        this.bm = bm;
        this.idc = idc;
        this.oBSend = oBSend;
        this.oBSendT = oBSendT;
        this.gPoint = gPoint;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        Properties p = Tools.getPropertyFile(c);
        String image = p.getProperty("image");
        String startL = p.getProperty("start");
        String startU = p.getProperty("loadingLeave");
        String timeStamp = Tools.getTimeStampInMillis();
        JSONObject json = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Full-quality JPEG held entirely in memory; Base64.DEFAULT also wraps the text into
        // lines.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        String base = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

        String id = ToolsDataBase.getField(c, "userId", "user", "id='1'");

        // The added condition limits the geo-fence check to this task's id.
        boolean inside = ToolsDataBase.isTaskInside(c, " AND id='" + taskId + "'");

        //If is not in the geo-fences send the picture
        if (!inside) {
            //Logic for the pictures to ports events
            SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
            // Selects rows at either of the two statuses; each one gets its own saved event with
            // the same image.
            Cursor row = db.rawQuery("SELECT idc FROM data WHERE status='" + startL + "' OR status='" + startU + "'", null);
            if (row.moveToFirst()) {
                do {
                    Tools.saveEvent(db, id, row.getString(0), image, base, timeStamp);
                    if (json == null) {
                        // Only the first matching idc builds the message; later ones are appended
                        // to idcs[0]'s idc array, so one message carries the image for all of
                        // them.
                        json = Tools.getBasicJSON(id,row.getString(0),timeStamp,image,""+base);
                    } else {
                        try {
                            json.getJSONArray("idcs").getJSONObject(0).getJSONArray("idc").put(row.getString(0));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } while (row.moveToNext());
            }
            row.close();
            db.close();
        }
        //If is inside the geo-fence send the picture
        else {
            json = Tools.getBasicJSON(id, idc, timeStamp, p.getProperty("image"), base);
            Tools.saveEvent(c, id, idc, p.getProperty("image"), base, timeStamp);
        }
        // json stays null only when outside the geo-fence and no row matched; then nothing is
        // queued.
        if(json != null) {
            Tools.backUp(c, "GROUP", "0", "15", "" + json, timeStamp);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Starts the send with no dialog, whether or not a message was queued above.
        Tools.startSendBackup(c, false, oBSend);
        super.onPostExecute(result);
    }
}
