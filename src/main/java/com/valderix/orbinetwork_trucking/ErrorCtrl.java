package com.valderix.orbinetwork_trucking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valderix.async.ErroTesting;
import com.valderix.tools.Tools;

/**
 * Crash-recovery screen opened by the crash handlers (Repo, Start) and by the code "1111". It runs
 * the ErroTesting clean-up steps, then clears the crash state and starts Start again.
 */
public class ErrorCtrl extends Activity {

    private ProgressBar pBar;
    private TextView tvStatus;

    ErroTesting.onTaskChange oTChange = new ErroTesting.onTaskChange() {
        @Override
        public void taskStarted(Integer task) {
            // task counts from 0 in steps of 20%: task 0 shows 20% and task 4 shows 100%.
            pBar.setProgress(task + 1);
            tvStatus.setText((task + 1) * 20 + "%");
        }

        @Override
        public void onFinish() {
            // The repair is done: the crash counter and the flag start over.
            Tools.deleteSharedPreferencesField(getApplicationContext(), "Info", "CF");
            Tools.deleteSharedPreferencesField(getApplicationContext(), "Info", "CCX");
            Intent i = new Intent(getApplicationContext(), Start.class);
            // The new task clears this screen and any older ones, so Start comes up alone.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_ctrl);
        pBar = (ProgressBar) findViewById(R.id.ECprogressBar);
        tvStatus = (TextView) findViewById(R.id.ECtextViewStatus);
        // CF stays set while repairing, so a crash during the repair comes straight back here.
        Tools.saveSharedBool(getApplicationContext(), "Info", "CF", true);
        ErroTesting eT = ErroTesting.getInstance(this);
        // The listener is set before execute, so the first step is reported too.
        eT.setOnTaskChange(oTChange);
        eT.execute();
    }
}
