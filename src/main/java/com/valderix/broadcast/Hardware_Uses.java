/*
 * Reacts to system broadcasts. After boot, if a task was in progress, it saves the burned
 * container ids, reports how long the phone was off, and then ensures the service is started. On a
 * connectivity change with a known driver, it waits three seconds and then sends pending data. The
 * delayed callbacks rely on the Context stored in c and the PendingResult stored in pending.
 */
package com.valderix.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.valderix.async.WaitTimer;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;
import com.valderix.ws_calls.SendBackup;

import org.osmdroid.util.GeoPoint;

public class Hardware_Uses extends BroadcastReceiver{

    private Context c;
    private PendingResult pending;

    @Override
    public void onReceive(Context c, Intent i) {
        this.c = c;

        if(i.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)){
            boolean started = ToolsDataBase.isTaskStarted(c);
            if(started) {
                String burnIdcs = ToolsDataBase.getBurnedContainerOnMove(c);
                Tools.saveShared(c, "Info", "Burn", burnIdcs);

                // LastProcess is a millisecond timestamp, and the gap until now is formatted as a
                // time string.
                long lastProcess = Tools.getSharedLong(c,"Info","LastProcess");
                Log.e("HU","LastProcess "+lastProcess+" Lapsed: "+(System.currentTimeMillis()-lastProcess));

                String shutdown = "00:00:00";

                // A stored value of 1000 or less counts as unset, so shutdown stays "00:00:00" and
                // no turn-on report is sent.
                if(lastProcess > 1000) {
                    shutdown = Tools.convertMillisToTime(System.currentTimeMillis()-lastProcess);
                }

                if (!shutdown.equals("00:00:00"))
                    ToolsDataBase.sendMovilTurnOn(c, shutdown);
            }

            Tools.checkStartService(c);
        }else if(i.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED))
            Log.e("HArdware_uses","ACTION_AIRPLANE_MODE_CHANGED");
        else if(i.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
            Log.e("HArdware_uses","Connectivity Has Change");
            String driverId = ToolsDataBase.getDriverId(c);
            // With no driver id, nothing is sent and the broadcast completes normally.
            if(driverId != null){
                // Give the connection a few seconds to settle before sending pending data; the
                // broadcast stays open until the send has started, so the process is kept alive.
                pending = goAsync();
                WaitTimer wF = new WaitTimer(wFinish,3);
                wF.execute();
            }
        }
        else if(i.getAction().equals(Intent.ACTION_SHUTDOWN)){
        }else if(i.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
        }
    }


    /**
     * Asks the UI to refresh through a broadcast, but only while Start's send view exists.
     */
    SendBackup.OnBackupSend oBSend = new SendBackup.OnBackupSend() {
        @Override
        public void updateLayout(boolean update) {
            if(Start.tvSend != null)
                c.sendBroadcast(new Intent("android.upd.viewz"));
        }

        @Override
        public void onFinish() {

        }
    };

    /**
     * Runs on the main thread once WaitTimer ends; pending.finish() must follow the send, or the
     * async broadcast is never released.
     */
    WaitTimer.Finish wFinish = new WaitTimer.Finish() {
        @Override
        public void onStop() {
            GeoPoint gPoint = Tools.getLastKnowGPoint(c);
            Tools.sendPedingData(c,false,oBSend,gPoint,null,true);
            pending.finish();
        }
    };
}
