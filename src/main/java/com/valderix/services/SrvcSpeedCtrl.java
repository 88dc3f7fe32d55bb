package com.valderix.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.valderix.broadcast.SrvcRestarter;
import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.thread.GetGpsDistance;
import com.valderix.tools.FusedLocation;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import java.util.Properties;

import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * Tracking service, started (Tools.checkStartService) and bound (Start.bindService) while a task is
 * started. It turns the fixes of FusedLocation into arrivals, leaving, speed events and ETAs.
 *
 * Client to service, through the Messenger that onBind answers:
 * REGISTER (1) msg.replyTo is the client's Messenger (Tools.registerMessager); it is kept, also
 * after an unbind, until another client registers;
 * 3 the screen is visible: the current state is sent at once and the ongoing notification removed;
 * 2 the screen goes to the background: nothing more is sent, the ongoing notification is shown;
 * 5 the driver confirmed leaving a facility.
 *
 * Service to client (Start.han): every fix as msg.obj (Location); a bundle "inGeoFence" on an
 * arrival; a bundle "isLeaving" (true: leave at once, false: ask) with the Location as msg.obj;
 * what 10 after an ETA refresh, to reload the orders.
 */
public class SrvcSpeedCtrl extends Service {

    /** what of the registration message; its replyTo is the client's Messenger. */
    public static final int REGISTER = 1;
    /**
     * The same id is used for every startForeground, so only one ongoing notification exists.
     */
    private static final int NOTI_ID = 1963;
    // ms between two ETA refreshes.
    private static final long ETA_PERIOD = 5 * 60 * 1000;

    // Static, so that an instance started again (changeToNextTask stops it) keeps the state.
    private static Messenger client;
    private static boolean visible, block, speeding;
    private static Location lastLoc, leaveLoc;
    private static SrvcSpeedCtrl srvc;
    private static long lastWaki;
    private boolean tracking;
    private long lastEta;

    /**
     * Without a Looper argument the handler runs on the thread that creates the service, the main
     * thread.
     */
    private final Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REGISTER:
                    client = msg.replyTo;
                    break;
                // Nothing was sent while in the background, so the last fix, an arrival and a
                // pending leave are replayed here. startTracking does nothing when tracking
                // already runs.
                case 3:
                    visible = true;
                    block = false;
                    removeNoti();
                    startTracking();
                    if (lastLoc != null)
                        send(0, null, false, lastLoc);
                    if (ToolsDataBase.isTaskInside(SrvcSpeedCtrl.this))
                        send(0, "inGeoFence", true, null);
                    if (leaveLoc != null)
                        sendLeaving();
                    break;
                case 2:
                    visible = false;
                    showNoti();
                    break;
                case 5:
                    leaveLoc = null;
                    // changeToNextTask has just stopped this service: it runs on while a task is open.
                    if (ToolsDataBase.isTaskStarted(SrvcSpeedCtrl.this))
                        startService(new Intent(SrvcSpeedCtrl.this, SrvcSpeedCtrl.class));
                    else
                        stopSelf();
                    break;
            }
            super.handleMessage(msg);
        }
    });

    private final FusedLocation.LocationChange lChange = new FusedLocation.LocationChange() {
        @Override
        public void onNewLocation(Location l) {
            newFix(l);
        }

        @Override
        public void newBearing(float b) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        srvc = this;
        // The first ETA refresh comes one full period after creation.
        lastEta = System.currentTimeMillis();
        // Boot and push start it from the background, so it goes to the foreground at once.
        showNoti();
        // The notification is shown even in demo mode, because the service must reach the
        // foreground before it stops.
        if (Tools.isONLYDEMO)
            stopSelf();
        else
            startTracking();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a started task keeps the service sticky. Otherwise the system does not recreate it.
        if (Tools.isONLYDEMO || !ToolsDataBase.isTaskStarted(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away while a task runs asks SrvcRestarter to bring the service back.
        waki();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Only the instance that attached the listener detaches it.
        if (tracking) {
            FusedLocation fl = FusedLocation.getInstance(this, false);
            fl.setLocationChange(null);
            fl.stopListeners();
        }
        // A newer instance may already be in srvc and must stay there.
        if (srvc == this)
            srvc = null;
        stopForeground(true);
        waki();
        super.onDestroy();
    }

    /** While set, Start is brought back whenever it is not running (kiosk lock of "pilot" companies). */
    public static void blockAppkCtrl(boolean b) {
        block = b;
    }

    /** Removes the ongoing notification of the service. */
    public static void removeNoti() {
        if (srvc != null)
            srvc.stopForeground(true);
    }

    private void startTracking() {
        if (tracking || Tools.isONLYDEMO)
            return;
        tracking = true;
        FusedLocation fl = FusedLocation.getInstance(this, false);
        fl.setLocationChange(lChange);
        fl.initLocations();
    }

    private void newFix(Location l) {
        lastLoc = l;
        Tools.saveShared(this, "Info", "LastProcess", System.currentTimeMillis());
        send(0, null, false, l);
        // setPackage keeps the fix inside this app.
        sendBroadcast(new Intent("wait.for.locations").putExtra("Loca", l).setPackage(getPackageName()));
        GeoPoint gp = new GeoPoint(l.getLatitude(), l.getLongitude());
        // The client is passed only while the screen is visible, in line with send.
        ToolsDataBase.isInGeofenceInt(this, gp, visible ? client : null);
        // The speed event is written when the fix crosses the limit (m/s), either way.
        Properties p = Tools.getPropertyFile(this);
        boolean over = l.getSpeed() > Float.parseFloat(p.getProperty("speedLimitMts"));
        if (ToolsDataBase.hasArrived(this, gp, over && !speeding, !over && speeding, l.getSpeed()))
            send(0, "inGeoFence", true, null);
        // speeding holds the previous fix's state, so only a crossing of the limit is passed to
        // hasArrived.
        speeding = over;
        checkLeaving(l, p);
        // With ETA_PERIOD at 300000 ms, ETAs are refreshed at most every five minutes, and only
        // when a fix arrives.
        if (System.currentTimeMillis() - lastEta > ETA_PERIOD) {
            lastEta = System.currentTimeMillis();
            eta(gp, l.getSpeed());
        }
        if (block && !Start.isRunning()) {
            Intent i = new Intent(this, Start.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            try {
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The service ends itself once no task is started.
        if (!ToolsDataBase.isTaskStarted(this))
            stopSelf();
    }

    /**
     * Tasks that arrived at a facility (start < status < loadingLeave, or loadingLeave < status <
     * finish) are left when the fix is outside the geofence of every one of them.
     */
    private void checkLeaving(Location l, Properties p) {
        String leave = p.getProperty("loadingLeave");
        boolean any = false, inside = false;
        SQLiteDatabase db = ToolsDataBase.initalizeDB(this);
        // Both status ranges are exclusive. The params are the limits from the property file.
        Cursor row = db.rawQuery("SELECT orderTask,status FROM data WHERE (CAST(status AS INTEGER)>? AND CAST(status AS INTEGER)<?)" +
                " OR (CAST(status AS INTEGER)>? AND CAST(status AS INTEGER)<?)", new String[]{p.getProperty("start"), leave, leave, p.getProperty("finish")});
        if (row.moveToFirst()) {
            do {
                try {
                    JSONObject json = new JSONObject(row.getString(0));
                    // A loading task is checked against its loading location, and otherwise
                    // against its unloading location.
                    boolean loading = Integer.parseInt(row.getString(1)) < Integer.parseInt(leave);
                    // The location is "lat,lng".
                    String[] str = json.getString(loading ? "locationLoadingType" : "locationUnloadingType").split(",");
                    any = true;
                    if (Tools.calculateDistance(l.getLatitude(), l.getLongitude(), Double.parseDouble(str[0]), Double.parseDouble(str[1])) <= Tools.geofence)
                        inside = true;
                } catch (Exception e) {
                    // A row that fails to parse does not count as an arrived task.
                    Log.w("Srvc", "Leaving: " + e.getLocalizedMessage());
                }
            } while (row.moveToNext());
        }
        ToolsDataBase.closeAll(row, db);
        // If no task has arrived, or the fix is inside any geofence, the leave is cancelled.
        if (!any || inside) {
            leaveLoc = null;
        } else if (leaveLoc == null) {
            leaveLoc = l;
            // The moment the truck left is the event time that changeToNextTask uses, once.
            if (Tools.getSharedLong(this, "Info", "Leave") <= 0)
                Tools.saveShared(this, "Info", "Leave", System.currentTimeMillis());
            sendLeaving();
        }
    }

    // "register exit" pressed on FragmentSign leaves at once; otherwise the driver is asked.
    private void sendLeaving() {
        send(0, "isLeaving", Tools.getSharedBol(this, "Info", "exiting"), leaveLoc);
    }

    private void eta(GeoPoint gp, float speed) {
        JSONObject data = new JSONObject();
        try {
            data.put("statusCode", "96");
            data.put("timeStamp", Tools.getTimeStampInMillis());
            data.put("lat", gp.getLatitude());
            data.put("lng", gp.getLongitude());
        } catch (Exception e) {
        }
        // GetGpsDistance runs on its own thread. Message 10 follows only after its run has
        // finished.
        new GetGpsDistance(this, gp, data.toString(), speed, false) {
            @Override
            public void run() {
                super.run();
                send(10, null, false, null);
            }
        }.start();
    }

    // Nothing is sent while the screen is in the background (after 2, until 3).
    private static void send(int what, String key, boolean value, Object obj) {
        // client is read once, so a registration arriving meanwhile cannot change the target
        // mid-call.
        Messenger m = client;
        if (m == null || !visible)
            return;
        Message msg = Message.obtain(null, what, obj);
        if (key != null) {
            Bundle b = new Bundle();
            b.putBoolean(key, value);
            msg.setData(b);
        }
        try {
            m.send(msg);
        } catch (Exception e) {
            Log.e("Srvc", "Client gone: " + e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("deprecation")
    private void showNoti() {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists with the same values changes nothing, so this
            // runs on every call.
            nm.createNotificationChannel(new NotificationChannel("Srvc", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, "Srvc");
        } else {
            b = new Notification.Builder(this);
        }
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, Start.class), PendingIntent.FLAG_UPDATE_CURRENT);
        b.setSmallIcon(R.drawable.ic_notification).setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.Gps_dont_turn_off)).setOngoing(true).setContentIntent(pi);
        startForeground(NOTI_ID, b.build());
    }

    // Tells SrvcRestarter that the service ends while a task is still started.
    private void waki() {
        // onTaskRemoved and onDestroy can both fire for one stop. The 10 s gap sends the broadcast
        // only once.
        if (Tools.isONLYDEMO || !ToolsDataBase.isTaskStarted(this) || System.currentTimeMillis() - lastWaki < 10000)
            return;
        lastWaki = System.currentTimeMillis();
        // The explicit class delivers the broadcast only to SrvcRestarter.
        sendBroadcast(new Intent("andori.waki.waki").setClass(this, SrvcRestarter.class));
    }
}
