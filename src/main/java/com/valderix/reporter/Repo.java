/*
 * When the application process is created, sets a default handler for uncaught exceptions on
 * threads that have no handler of their own. On a crash it logs the error. If the stored "CF" flag
 * is set it opens ErrorCtrl at once. Otherwise it backs up a crash report, counts the crash and
 * then either relaunches Start or shows ErrorCtrl, depending on that count. Both paths end by
 * exiting the process.
 */
package com.valderix.reporter;

import android.app.Application;
import android.content.Intent;

import com.valderix.orbinetwork_trucking.ErrorCtrl;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.tools.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

public class Repo extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable crashErr) {
                android.util.Log.e("REPO", "CRASH: " + Tools.getError(crashErr));
                // The flag and the crash counter are kept in the "Info" shared preferences, so
                // they survive the exit below.
                boolean cF = Tools.getSharedBol(getApplicationContext(), "Info", "CF");
                if (cF) {
                    Tools.startActivity(getApplicationContext(), new Intent(getApplicationContext(), ErrorCtrl.class));
                } else {
                    int num_error = Tools.getSharedInt(getApplicationContext(), "Info", "CCX");
                    android.util.Log.e("StartX", "Error Counter: " + num_error);
                    String report = Tools.getError(crashErr);
                    JSONObject jsonReportObj = Tools.createReportCrash(getApplicationContext(), report, num_error);
                    JSONArray jSONArrayCrash = new JSONArray();
                    try {
                        jSONArrayCrash.put(jsonReportObj);
                    } catch (Exception e) {
                    }
                    // The report is wrapped in a one-element JSON array and stored with the
                    // current timestamp before either branch runs, so it is kept whichever way the
                    // crash is handled.
                    Tools.backUp(getApplicationContext(), "ERR", "0", "15", jSONArrayCrash + "", Tools.getTimeStampInMillis());
                    // Restart the app only for the first few crashes, then show the error screen
                    if (num_error < 3) {
                        // Trace: stored counts 0, 1 and 2 each relaunch Start and store 1, 2 and
                        // 3. Once 3 is stored, later crashes go to ErrorCtrl.
                        num_error++;
                        Tools.saveSharedInt(getApplicationContext(), "Info", "CCX", num_error);
                        crashErr.printStackTrace();
                        Intent intent = new Intent(getApplicationContext(), Start.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Tools.startActivity(getApplicationContext(), intent);
                        android.util.Log.e("StartX", "Less");
                    } else {
                        Tools.startActivity(getApplicationContext(), new Intent(getApplicationContext(), ErrorCtrl.class));
                    }
                }
                // Ends the crashed process with status 2 after the activity launch request has
                // been made.
                System.exit(2);
                android.util.Log.e("StartX", "Exiting");
            }
        });
    }
}
