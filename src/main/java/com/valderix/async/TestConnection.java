/*
 * Runs a connectivity check on a background thread. It runs three reachability checks (ids 0 to 2)
 * and then a timed download (id 3), and each one publishes (status, id, elapsed ms).
 * onProgressUpdate passes these three-value results to TaskStatus.onResponse and counts any that
 * took 15000 ms or more. Single-value ticks from the download instead pass the latest strSpeed to
 * onDownloadSpeed. onPostExecute then reports onFinish, followed by FailsByTime when anything was
 * slow. setTaskStatus must be called before execute for updates to arrive, and setStop ends the
 * download loop early.
 */
package com.valderix.async;

import android.os.AsyncTask;
import android.util.Log;

import com.valderix.tools.Tools;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class TestConnection  extends AsyncTask<Void,Integer,Void>{

    private volatile boolean stop = false;
    private TaskStatus tStatus;
    private       String host = null;
    /**
     * Number of results whose elapsed time reached 15000 ms; it is read in onPostExecute.
     */
    private       int counter=0;
    /**
     * Latest speed in KB per second, written by some() and read when a single-value progress tick
     * arrives.
     */
    private float strSpeed;



    @Override
    protected Void doInBackground(Void... params) {

        counter = 0;

        Log.e("TestConnection","Starting Testing");
        long start;

        host = "https://cargo-portal.example/portal/index.php";
        checkConnection(host,0);

        host = "https://www.google.com.mx";
        checkConnection(host,1);

        // "Request" is not a URL: checkConnection treats it as the signal to run the login check
        // instead.
        host = "Request";
        checkConnection(host,2);

        start = System.currentTimeMillis();
        // A status of 1 means the download finished without an exception; the elapsed time covers
        // the whole download.
        if(speedTest())
            publishProgress(1,3,(int)(System.currentTimeMillis()-start));
        else
            publishProgress(0,3,(int)(System.currentTimeMillis()-start));

        return null;
    }

    private void checkConnection(String host,int id){
        Log.e("TestConnection","Testing Connection Host: "+host);
        long timeStart = System.currentTimeMillis();
        boolean isInternetAvailable;

        if(host.equals("Request")) {
            isInternetAvailable = checkFromRequest();
        }else {
            // A host counts as reachable whenever connectToUrl returns any non-null response.
            isInternetAvailable = (Tools.connectToUrl(host, null, true, true) != null);
        }

        // For example, host id 1 answering after 850 ms publishes (1, 1, 850).
        if(isInternetAvailable)
            publishProgress(1,id,(int)(System.currentTimeMillis()-timeStart));
        else
            publishProgress(0,id,(int)(System.currentTimeMillis()-timeStart));

    }


    @Override
    protected void onProgressUpdate(Integer... values) {

        // More than one value means a check result; the lone 0 sent by speedTest means a speed
        // update.
        if (tStatus != null && (values.length>1))
            tStatus.onResponse(values[0],values[1],values[2]);
        else if(tStatus != null)
            tStatus.onDownloadSpeed(strSpeed);

        if(values != null && values.length>=2){
            // 15000 is the same as the 15 s connect and read timeouts set in speedTest.
            if(values[2] >= 15000)
                counter++;
            Log.e("TestConnection","TimeOut: "+values[2]);
        }
        super.onProgressUpdate(values);


    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.e("TestConnection","Finish Test");
        if(tStatus != null) {
            tStatus.onFinish();
            // FailsByTime follows onFinish, and only when at least one result was slow.
            if(counter > 0)
                tStatus.FailsByTime(counter);
        }
        super.onPostExecute(aVoid);
    }

    @Override
    protected void onCancelled() {

        // A cancelled run still reports onFinish but never FailsByTime.
        if(tStatus != null)
            tStatus.onFinish();
        super.onCancelled();
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    public void setTaskStatus(TaskStatus tStatus) {
        this.tStatus = tStatus;
    }

    /**
     * Succeeds only when the server body is exactly "NOU"; a null response or any other text
     * counts as failure.
     */
    private boolean checkFromRequest(){
        HashMap<String,String> params = new HashMap<>();
        params.put("opc","login");
        params.put("user","<TEST_USER>");
        params.put("pass","<TEST_PASSWORD>");

        String response = Tools.connectToUrl("https://cargo-portal.example/portal/index.php/mobile/login",params,true,true);
        Log.e("TestConnection","Response: "+response);
        return response != null && response.equals("NOU");
    }

    /**
     * Returns false on any exception (bad URL, timeout, read error); the stream is closed in
     * finally either way.
     */
    private boolean speedTest(){
        boolean ok = true;

        String DownloadUrl = null;
        InputStream is = null;
        try {
            DownloadUrl = "https://cargo-portal.example/portal/assets/apk/test.pdf";

            URL url = new URL(DownloadUrl);

            long startTime = System.currentTimeMillis();
            URLConnection ucon = url.openConnection();
            ucon.setReadTimeout(15*1000);
            ucon.setConnectTimeout(15*1000);
            is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            // Read bytes to the Buffer until there is nothing more to read(-1) or the test is stopped.
            byte[] buf = new byte[1024];
            long size = 0,lastSize = 0,newTime = startTime;
            int red = 0;
            int seconds = 1;

            // stop is volatile so setStop from another thread is seen here, but it is checked
            // after read, so one more buffer is consumed.
            while ((red = bis.read(buf)) != -1 && !stop) {

                long endTime = System.currentTimeMillis();
                size+=red;
                long lapsed =  (endTime-startTime)/1000;
                // Fires once per elapsed whole second: at 1.2 s lapsed is 1 and seconds becomes 2,
                // so the next report waits until 2 s.
                if(lapsed >= seconds){
                    seconds++;
                    long diference = (size-lastSize);

                    // Measures only the bytes since the last report and stores the rate in
                    // strSpeed, which the following publishProgress(0) delivers.
                    some(diference,endTime,newTime);

                    publishProgress(0);
                    lastSize = size;
                    newTime = endTime;
                }
            }

            long endTime = System.currentTimeMillis();
            Log.e("TestConnection","Complete Starting");
            // Overall average from start to finish, which also overwrites strSpeed before the
            // final tick.
            float globalSpeed = some(size,endTime,startTime);
            publishProgress(0);
            Log.d("DownloadManager", "download ended: " + ((endTime-startTime)) + " secs GlobalSpeed:"+globalSpeed+" Size: "+size);

        } catch (Exception e) {
            ok = false;
            e.printStackTrace();
        } finally {
            try { if (is != null) is.close(); } catch (Exception e) { }
        }
        return ok;

    }

    private float getSpeedStr(long size, long endTime, long startTime){
        float res = 0f;
        // The long division truncates before conversion, so 2500 ms gives 2.0 seconds.
        float secs = (endTime-startTime)/1000;
        Log.e("TestConnection","size: "+(size)+" endTime:"+endTime+" Start: "+startTime+" MB: "+(size/1024)+" Time "+secs);
        try {
            res = (size /1024)/secs;
            strSpeed = (float)(Math.round(res*100.0) / 100.0);
            Log.e("TestConnection","SPEED: "+strSpeed);
        }catch (Exception e){
            e.printStackTrace();
        }


        return strSpeed;
    }

    /**
     * Bytes are divided by 1024 as longs, giving whole KB; for example 51200 bytes over 2000 ms
     * gives 50 / 2.0 = 25.0 KB/s.
     */
    private float some(long size, long end, long start){
        float sizeMb =0,speed=0,diferTime=0;

        diferTime = (end-start)/1000.0f;
        sizeMb = size/1024;
        speed = sizeMb/diferTime;
        strSpeed = speed;
        // Intervals under one second leave strSpeed at 0, but the returned speed is unchanged.
        if(diferTime < 1)
            strSpeed = 0f;


        Log.e("TestConnection","DirenceTime: "+(diferTime)+" Size: "+sizeMb+" Res1: "+(diferTime/sizeMb)+" Res2: "+(sizeMb/diferTime)+" Speed: "+speed+" SizeMb: "+sizeMb);
        return speed;
    }

    /**
     * Every callback is invoked on the main thread from onProgressUpdate, onPostExecute or
     * onCancelled.
     */
    public interface TaskStatus{
        void onFinish();
        void FailsByTime(int counter);
        void onResponse(int status,int host,int timeOut);
        void onDownloadSpeed(float strSpeed);
    }

}
