/*
 * Handles the "andori.waki.waki" broadcast. If Start reports it is not running, the receiver stops
 * SrvcSpeedCtrl and relaunches the app minimized; otherwise it brings the Start activity to the
 * front. Each branch writes a timestamped line to the log file.
 */
package com.valderix.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valderix.orbinetwork_trucking.Start;
import com.valderix.services.SrvcSpeedCtrl;
import com.valderix.tools.Tools;

public class SrvcRestarter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("SrvcRestart","andori.waki.waki");
        // Intents with no action are ignored.
        if(intent.getAction() != null) {
            if (intent.getAction().equals("andori.waki.waki")) {
                Tools.saveToFile(Tools.getTimeStamp()+" Waki Waki Has Started Start: "+Start.c+" IsRunning: "+Start.isRunning());
                if(!Start.isRunning()) {
                    Tools.saveToFile(Tools.getTimeStamp()+" Waking APP");
                    Tools.stopService(context, SrvcSpeedCtrl.class,SrvcRestarter.class);
                    Tools.restartMinimized(context);
                }
                else{
                    Tools.saveToFile(Tools.getTimeStamp()+" Bringin Back The Activity Fuck Xiaomi");
                    Intent i = new Intent(context, Start.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // setFlags replaces earlier flags, so only FLAG_ACTIVITY_NEW_TASK remains;
                    // that flag is required when starting an activity from a receiver context.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try{
                        // A failure to start the activity is printed and otherwise ignored.
                        context.startActivity(i);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }


    }
}
