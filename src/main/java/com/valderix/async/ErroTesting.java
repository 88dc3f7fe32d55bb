package com.valderix.async;

import android.app.Activity;
import android.os.AsyncTask;

import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

/**
 * Runs the startup clean-up steps in a fixed order, half a second apart, and reports the index of
 * each finished step from 0 to 4.
 */
public class ErroTesting extends AsyncTask<Void, Integer, Void> {

    /**
     * Instance of Async
     */
    private static ErroTesting ET;
    /**
     * Interface to put the progress
     */
    private onTaskChange oTC;
    /**
     * Actual activity to work with
     */
    private static Activity act;

    /**
     * Public getter to get only an object, cancelling a running one
     */
    public static ErroTesting getInstance(Activity act) {
        // Only one instance is tracked; a running one is cancelled before it is replaced. The
        // activity is static, so it outlives the instance.
        if (ET != null && ET.getStatus() == Status.RUNNING) {
            ET.cancel(true);
        }
        ET = new ErroTesting();
        ErroTesting.act = act;
        return ET;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        timerWait();

        // Step 0 is the cache clean-up; its progress is published only after it returns.
        Tools.cleanCache(act);
        publishProgress(0);
        timerWait();
        try {
            // A database clean-up failure is only printed, and the remaining steps still run.
            ToolsDataBase.cleanDatabaseNewVersion(act);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        publishProgress(1);
        timerWait();
        publishProgress(2);
        timerWait();
        ToolsDataBase.isTaskStarted(act);
        publishProgress(3);
        timerWait();
        publishProgress(4);
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (values != null && values.length > 0 && oTC != null) {
            oTC.taskStarted(values[0]);
        }
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void result) {
        if (oTC != null) {
            oTC.onFinish();
        }
        super.onPostExecute(result);
    }

    /**
     * Waits half a second between steps
     */
    private void timerWait() {
        try {
            // An interrupt, for example from cancel(true), just shortens this wait and does not
            // stop the task.
            Thread.sleep(500l);
        } catch (Exception ex) {

        }
    }

    public interface onTaskChange {
        /**
         * Interface to notice what item has finished
         */
        void taskStarted(Integer task);

        /**
         * Indicate when all tasks has finished
         */
        void onFinish();
    }

    /**
     * Set listener to handel actions
     *
     * @param oTC
     */
    public void setOnTaskChange(onTaskChange oTC) {
        this.oTC = oTC;
    }
}
