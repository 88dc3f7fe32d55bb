/*
 * A started, sticky service whose creation starts a repeating timer. Each tick posts work to a
 * Handler that reads the row count of the "backup" table and logs it. The Timer and Context are
 * static, so calling startBackupSender again replaces the running timer, and onDestroy cancels
 * whichever timer is current.
 */
package com.valderix.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.valderix.tools.ToolsDataBase;

import java.util.Timer;
import java.util.TimerTask;

public class BackUpController extends Service {
    private static Timer timer;
    /**
     * Set in onCreate before the timer starts, and the posted work reads the count through it.
     */
    private static Context context;

    @Override
    public void onDestroy() {
        try {
            android.util.Log.e("", "OnDestroy");
            timer.purge();
            timer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        context = this;
        android.util.Log.e("", "Start backUp Service");
        startBackupSender();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        android.util.Log.e("", "StartCommand");
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        android.util.Log.e("", "OnBind");
        throw new UnsupportedOperationException("BackUp Controller");
    }

    public static void startBackupSender() {
        android.util.Log.e("", "Waiting to settle Timer");
        try {
            // On the first call the timer is still null, and the resulting exception is caught and
            // logged.
            timer.purge();
            timer.cancel();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        android.util.Log.e("", "Before starting Tiemr");

        timer = new Timer();
        // The first tick comes after 1000 ms, then one every 1,200,000 ms, which is 20 minutes.
        timer.scheduleAtFixedRate(new TimerTask() {
            // Created together with the task, so it binds to the Looper of the thread that calls
            // startBackupSender, and each tick's work runs there rather than on the Timer thread.
            Handler handler = new Handler();

            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        int backUps = ToolsDataBase.getCount(context, "backup");
                        android.util.Log.e("", "Tryn to send BackUp = " + backUps);
                    }
                });
            }
        }, 1000, 1200000);
    }

}
