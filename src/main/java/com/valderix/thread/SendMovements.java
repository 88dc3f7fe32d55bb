/*
 * Posts one order's stored movement events to the events endpoint. newWay reads the JSON array in
 * the data column of the movements row for idc, optionally narrows it by fromStatus, wraps it as
 * {"data":[...]} in the request parameter and writes URL, params and response to a file. newWay
 * neither checks the response nor changes the table.
 */
package com.valderix.thread;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import java.util.HashMap;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendMovements extends Thread
{
    String TAG = getClass().getSimpleName();
    Context c;
    String idc, fromStatus = null;

    /**
     * Without fromStatus the whole stored array is sent.
     */
    public SendMovements(Context c, String idc)
    {
        this.c = c;
        this.idc = idc;
        fromStatus = null;
    }

    public SendMovements(Context c, String idc, String fromStatus)
    {
        this.c = c;
        this.idc = idc;
        this.fromStatus = fromStatus;
    }

    public void run()
    {
        newWay();

        super.run();
    }


    private void newWay()
    {
        Properties p = Tools.getPropertyFile(c);
        SQLiteDatabase db = ToolsDataBase.initDbRead(c);
        Cursor row = db.rawQuery("SELECT data FROM movements WHERE idc=?", new String[]
        {idc});

        // Only the first matching row is used; with no row nothing is sent.
        if (row.moveToFirst())
        {
            try
            {
                JSONArray jArray = new JSONArray(row.getString(0));
                if (fromStatus != null)
                {
                    jArray = Tools.getJSONArrayFromStatus(jArray, fromStatus);
                }
                // When getJSONArrayFromStatus gives null, the method ends without a request.
                if (jArray == null)
                {
                    ToolsDataBase.closeAll(row, db);
                    return;
                }
                JSONObject json = new JSONObject();
                json.put("data", jArray);
                HashMap<String, String> params = new HashMap<>();
                params.put("request", "" + json);
                Log.e(TAG, "Starting Request");
                String url = p.getProperty("URL_ALL") + p.getProperty("EVENTS");
                String response = Tools.connectToUrl(url, params, true, false);
                Log.e(TAG, "Responce: " + response);
                Log.e(TAG, "Params " + params);
                Tools.saveToFile("URL: " + url + "\nParams: " + params + "\nResponse: " + response);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        ToolsDataBase.closeAll(row, db);
    }

}
