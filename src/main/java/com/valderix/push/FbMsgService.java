/*
 * Handles incoming push messages whose data map carries a statusCode that selects an action, plus
 * title and subTitle fields that carry its arguments. The data is copied into a JSONObject and
 * dispatched through one if-else chain. The actions are ToolsDataBase changes, FragmentAnimation
 * marker updates, order list reloads, SendMovements threads and an app update download. Any
 * exception inside the chain is logged and ends handling of that message, and
 * Tools.checkStartService runs afterward regardless. getFieldByIdc reads one column for an idc,
 * either on its own connection or on one the caller holds open.
 */
package com.valderix.push;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valderix.fragments.FragmentAnimation;
import com.valderix.fragments.FragmentWorkOrders;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.thread.DownloadApp;
import com.valderix.thread.SendMovements;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import java.util.Properties;

import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class FbMsgService extends FirebaseMessagingService {
    private static final String TAG = "FbMsgService";

    public static int counter = 0;
    private NotificationCompat.Builder noti;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e("FbMsgSrvc", "Notification Arrive " + remoteMessage);
        if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
            try {
                JSONObject jObject = new JSONObject();
                // Every data entry becomes a string property; later lookups use getString on
                // statusCode, title and subTitle.
                for (String key : remoteMessage.getData().keySet()) {
                    jObject.put(key, remoteMessage.getData().get(key));
                }
                Log.e("FbMsgSrvc", "Notification Just Arrive " + jObject);
                if (jObject.has("statusCode") && jObject.getString("statusCode").equals("PDO")) { // delete order with id idc
                    Log.e("FbMsgSrvc", "Deleting Workorder: " + jObject.getString("title"));
                    String idc = jObject.getString("title");
                    // No matching row gives null here, so parseInt throws. The outer catch then
                    // logs it, and the rest of this branch, including the reload and broadcast, is
                    // skipped.
                    String status = getFieldByIdc("status", "data", idc);
                    int code = Integer.parseInt(status);
                    Properties p = Tools.getPropertyFile(getApplicationContext());
                    // start and loadingLeave are read from the properties file as integers; a
                    // missing or non-numeric value also throws into the outer catch.
                    int start = Integer.parseInt(p.getProperty("start"));
                    int loadingLeave = Integer.parseInt(p.getProperty("loadingLeave"));
                    Log.e("FbMsgSrvc", "Status: " + status);
                    // The bounds are strict: with start 10 and loadingLeave 40, status 25 takes
                    // this branch, while 10 or 40 fall to the next test.
                    if (code > start && code < loadingLeave) { // between start and leaving the load origin
                        // One connection serves the read and the three writes below, then closeAll
                        // releases it.
                        SQLiteDatabase db = ToolsDataBase.initalizeDB(getApplicationContext());
                        String locas = getFieldByIdc(db, "status", "data", idc);
                        // The order row is kept but its status becomes '911', and its rows in
                        // backup and events are deleted.
                        db.execSQL("UPDATE data SET status='911',distance=?,locas=? WHERE idc=?;", new Object[]{"" + Tools.getTimeStampInMillis(), locas, idc});
                        db.delete("backup", "idc=?", new String[]{idc});
                        db.delete("events", "idc=?", new String[]{idc});
                        ToolsDataBase.closeAll(null, db);
                    } else if (!status.equals("911")) {
                        ToolsDataBase.removeInfoFromIdc(getApplicationContext(), "idc", idc); // remove order
                    }
                    ToolsDataBase.removeIdcFromBackup(getApplicationContext(), null, idc); // remove from backup
                    // Any failure of the reload is ignored, so the broadcast below still goes out.
                    try {
                        FragmentWorkOrders.reloadOrders(); // reload list on order screen
                    } catch (Exception ex) {
                    }
                    getApplicationContext().sendBroadcast(new Intent("android.upd.viewz")); // mainview
                } else if (jObject.has("statusCode") && jObject.getString("statusCode").equals("PUA")) {
                    String app = jObject.getString("title");
                    checkUpdateApp(getApplicationContext(), app);
                } else if (jObject.has("statusCode") && jObject.getString("statusCode").equals("PUO")) {
                    // The title holds the orders to save. The reload, vibration and sound share
                    // one try, so a failing reload also skips the alerts.
                    Tools.saveOrders(getApplicationContext(), jObject.getString("title"), true);
                    try {
                        FragmentWorkOrders.reloadOrders();
                        Tools.startVibrationNoti(getApplicationContext());
                        Tools.playDefaultNotificationSound(getApplicationContext());
                    } catch (Exception ex) {
                    }
                } else if (jObject.has("statusCode") && jObject.getString("statusCode").equals("PDUO")) {
                    // title: order id, subTitle: time
                    ToolsDataBase.updateTime(getApplicationContext(), jObject.getString("title"), jObject.getString("subTitle"), true);
                } else if (jObject.has("statusCode") && jObject.getString("statusCode").equals("PDUD")) {
                    // Same update as PDUO but with the final flag false. PCFO/PCFD and PLCO/PLCD
                    // below use the same true/false pairing.
                    ToolsDataBase.updateTime(getApplicationContext(), jObject.getString("title"), jObject.getString("subTitle"), false);
                } else if (jObject.has("statusCode") && jObject.getString("statusCode").equals("PCFO")) {
                    // The database write happens first, and any failure of the following marker
                    // update is ignored.
                    ToolsDataBase.updateAddress(getApplicationContext(), jObject.getString("title"), jObject.getString("subTitle"), true);
                    try {
                        FragmentAnimation.updMarkerAddress(true, jObject.getString("subTitle"));
                    } catch (Exception ex) {
                    }
                } else if (jObject.has("statusCode") && jObject.getString("statusCode").equals("PUI")) { // send individual location
                    // A non-empty subTitle is passed as an extra argument to SendMovements;
                    // otherwise the one-argument form is started.
                    if (jObject.has("subTitle") && jObject.getString("subTitle") != null && !jObject.getString("subTitle").isEmpty()) {
                        (new SendMovements(getApplicationContext(), jObject.getString("title"), jObject.getString("subTitle"))).start();
                    } else {
                        (new SendMovements(getApplicationContext(), jObject.getString("title"))).start();
                    }
                } else if (jObject.has("statusCode") && jObject.getString("statusCode").equals("PDBR")) { // delete row with id title on backup
                    try {
                        // Deletes the backup row whose id equals the title; errors are ignored.
                        ToolsDataBase.deleteRow(getApplicationContext(), "backup", "id", jObject.getString("title"));
                    } catch (Exception ex) {
                    }
                } else if (jObject.has("statusCode") && jObject.getString("statusCode").equals("PCFD")) {
                    ToolsDataBase.updateAddress(getApplicationContext(), jObject.getString("title"), jObject.getString("subTitle"), false);
                    try {
                        FragmentAnimation.updMarkerAddress(false, jObject.getString("subTitle"));
                    } catch (Exception ex) {
                    }
                } else if (jObject.has("statusCode") && jObject.getString("statusCode").equals("PLCO") || jObject.has("statusCode") && jObject.getString("statusCode").equals("PLCD")) {
                    GeoPoint gPoint = null;
                    try {
                        // subTitle is read as "lat,lon": "19.5,-99.2" gives GeoPoint(19.5, -99.2).
                        // A missing comma or a non-number leaves gPoint null, and nothing is
                        // updated.
                        String data[] = jObject.getString("subTitle").split(",");
                        gPoint = new GeoPoint(Double.parseDouble(data[0]), Double.parseDouble(data[1]));
                    } catch (Exception ex) {
                    }
                    if (gPoint != null) {
                        // The flag is true for PLCO and false for PLCD and is passed to both the
                        // stored location update and the marker update.
                        ToolsDataBase.updateLocation(getApplicationContext(), jObject.getString("title"), jObject.getString("subTitle"), jObject.getString("statusCode").equals("PLCO"));
                        FragmentAnimation.updMarkerPosition(jObject.getString("statusCode").equals("PLCO"), gPoint);
                    }
                } else if (jObject.has("statusCode") && jObject.getString("statusCode").equals("PUL")) {
                    Location loc;
                    // Battery status is sent with the last known location, its speed and the
                    // currentLocation property. When no location is known, nothing is sent.
                    loc = Tools.getLastKnowLocationX(getApplicationContext());
                    if (loc != null) {
                        Tools.sendBatteryStatus(getApplicationContext(), new GeoPoint(loc.getLatitude(), loc.getLongitude()), Tools.getPropertyFile(getApplicationContext()).getProperty("currentLocation"), loc.getSpeed());
                    }
                } else if (jObject.has("statusCode") && jObject.getString("statusCode").equals("PRID")) {// REQUEST ON IDC DATA
                    // Only reads the data column of movements for the idc and logs it; nothing is
                    // sent back here.
                    String data = getFieldByIdc("data", "movements", jObject.getString("title"));
                    Log.e("FbMsgSrvc", "REQUESTING DATA OF " + jObject.getString("title") + " DATA: " + data);
                } else {
                    Log.e("FbMsgSrvc", "Something ELSE");
                }
                Log.v(getClass().getSimpleName(), "NOTIFICATION JSON: " + jObject);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Error Creating JSON: " + e.getMessage());
                e.printStackTrace();
            }
        }
        // Runs for every message, including those with empty data or whose handling threw.
        Tools.checkStartService(getApplicationContext());
    }

    private void updateLayout() {

    }

    /**
     * Opens its own connection and closes it in finally, even when the query throws.
     */
    private String getFieldByIdc(String field, String table, String idc) {
        SQLiteDatabase db = ToolsDataBase.initalizeDB(getApplicationContext());
        try {
            return getFieldByIdc(db, field, table, idc);
        } finally {
            ToolsDataBase.closeAll(null, db);
        }
    }

    /**
     * Returns the requested column of the first row matching idc, or null when none match. The
     * caller owns db, while the cursor is closed here.
     */
    private static String getFieldByIdc(SQLiteDatabase db, String field, String table, String idc) {
        Cursor c = db.query(table, new String[]{field}, "idc=?", new String[]{idc}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private String saveNotification(String data, String version) {
        String time = "" + System.currentTimeMillis();
        String dateN = "";
        updateLayout();
        return dateN;
    }

    /**
     * Any difference in versionName, not only a newer one, starts DownloadApp. The activity held
     * in Start.act is preferred over the given context when set, and any exception is ignored.
     */
    private void checkUpdateApp(Context context, String version) {
        try {
            String currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (!currentVersion.equals(version)) {
                if (Start.act != null) {
                    (new DownloadApp(Start.act, version)).start();
                } else {
                    (new DownloadApp(context, version)).start();
                }
            }
        } catch (Exception ex) {
        }
    }


}
