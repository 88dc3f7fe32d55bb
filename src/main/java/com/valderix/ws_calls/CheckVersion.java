/*
 * Checks in the background whether the version service reports a different app version and, if so,
 * starts downloading it. doInBackground reads the installed version name and posts it with the
 * driver id and company to the version service. The answer is passed on only when it is non-empty
 * and differs from the installed name, and onPostExecute then hands it to DownloadApp.
 */
package com.valderix.ws_calls;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.valderix.thread.DownloadApp;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

public class CheckVersion extends AsyncTask<Void, Void, String>
{
    Activity act;

    public CheckVersion(Activity act)
    {
        this.act = act;
    }

    @Override
    protected String doInBackground(Void... voids)
    {
        // Stays empty if the package info lookup fails, and is still sent as the version.
        String s = "";
        try
        {
            s = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
        } catch (Exception ex) {}

        String response = newWay(s);
        // A null, empty or equal answer means no update; otherwise the task pauses 1.5 s before
        // returning the new version.
        if (response != null && !response.isEmpty() && !response.equals(s))
        {
            try
            {
                Thread.sleep(1500);
            } catch (Exception ex) {}
        }
        else response = null;

        return response;
    }

    /**
     * Posts a fixed JSON status payload to the URL plus TRUCK_EVENT2 endpoint and returns the raw
     * answer, or null on any exception.
     */
    private String oldWay(String s)
    {
        String response = null;
        final Properties p = Tools.getPropertyFile(act);
        try
        {
            String json = "[\"{\\\"statusCode\\\":\\\"94\\\"}\"]";
            HashMap<String, String> params = new HashMap<>();
            params.put("json", json);
            response = Tools.connectToUrl(p.getProperty("URL") + p.getProperty("TRUCK_EVENT2"), params, true, true);
            Log.e("CheckVersion", "Version: " + s + " Response: " + response + " JSON:" + json + " " + response.equals(s));
            return response;
        }
        catch (Exception ex) {}
        return null;
    }
    private String newWay(String s)
    {
        JSONObject jSend;
        String response = null;
        try
        {
            SQLiteDatabase db = ToolsDataBase.initDbRead(act);
            final String driverid = ToolsDataBase.getDriverId(db);
            final String company = ToolsDataBase.getField(db, "companyName", "user", null);
            final Properties p = Tools.getPropertyFile(act);

            HashMap<String, String> requestPairs = new HashMap<>();

            // Request field names come from the properties file, so the JSON keys depend on its
            // DRIVER_ID, VERSION and COMPANY entries.
            requestPairs.put(p.getProperty("DRIVER_ID"), driverid);
            requestPairs.put(p.getProperty("VERSION"), s);
            requestPairs.put(p.getProperty("COMPANY"), company);

            jSend = Tools.getJsonFormatRequest(requestPairs); //the request jSend object built with the above params

            //the request is sent to the version service and its response returned
            final HashMap<String, String> params = new HashMap<>();
            params.clear();
            params.put("request", "" + jSend);

            String constructedUrl = p.getProperty("URL_ALL") + p.getProperty("VERSION");
            // Any failure in the database reads, property lookups or connection is caught and
            // yields null, which doInBackground treats as no update.
            response = Tools.connectToUrl(constructedUrl, params, true, false);
            Log.e("WsCallLogin", "Response: " + response + "\nParams:" + params);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            response = null;
        }
        return response;
    }

    @Override
    protected void onPostExecute(String s)
    {
        if (s != null)
        {
            try
            {
                // The answer string is passed as is to DownloadApp; if building or starting it
                // throws, a toast is shown instead.
                new DownloadApp(act, s).start();
            } catch (Exception ex) {Tools.tos(act, "No Google Store Found");}
        }

        super.onPostExecute(s);
    }
}
