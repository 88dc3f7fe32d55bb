/*
 * Sleeps for secs seconds on a background thread, then calls Finish.onStop on the main thread; an
 * interrupted sleep ends early but still reports.
 */
package com.valderix.async;

import android.os.AsyncTask;

public class WaitTimer extends AsyncTask<Void,Void,Void>{

    Finish finish;
    int secs;

    public WaitTimer(Finish finish, int secs) {
        this.finish = finish;
        this.secs = secs;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        try {
            // secs is in seconds, so 3 gives a 3000 ms sleep.
            Thread.sleep(secs*1000);
        }catch (Exception s){}

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        finish.onStop();
        super.onPostExecute(aVoid);
    }

    public interface Finish{
        void onStop();
    }
}
