/*
 * Uploads stored error records: reads every backup row whose idDriver is "ERR", posts each row's
 * JSON array as {"data":[...]} in the request parameter to the errors endpoint, and deletes the
 * rows the server accepted. Reading closes the database before any network call, and a new
 * connection is opened for the deletes. When done, it broadcasts the android.upd.viewz intent.
 */
package com.valderix.thread;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendErrors extends Thread
{

    Context c;

    public SendErrors(Context c)
    {
        this.c = c;
    }

    @Override
    public void run()
    {
        if (Tools.DEBUG)
        {
            Log.e("ERR", "Starting");
        }
        Properties p = Tools.getPropertyFile(c);
        HashMap<String, JSONArray> hash = new HashMap<>();
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("SELECT id,message FROM backup WHERE idDriver=?", new String[]
        {"ERR"});

        if (row.moveToFirst())
        {
            do
            {
                try
                {
                    // Rows whose message is not a JSON array are left out, so they stay in the
                    // table.
                    hash.put(row.getString(0), new JSONArray(row.getString(1)));
                }
                catch (Exception e)
                {

                }
            }
            while (row.moveToNext());
        }

        ToolsDataBase.closeAll(row, db);
        List<String> listIds = new ArrayList<>();

        // One exception ends the loop, but rows already accepted are still deleted below.
        try
        {
            for (Map.Entry<String, JSONArray> map : hash.entrySet())
            {
                String key = map.getKey();
                JSONArray jArray = map.getValue();
                JSONObject json = new JSONObject();
                json.put("data", jArray);

                HashMap<String, String> params = new HashMap<>();
                params.put("request", "" + json);
                String url = p.getProperty("URL_ALL") + p.getProperty("ERRORS");
                String response = Tools.connectToUrl(url, params, true, false);
                if (Tools.DEBUG)
                {
                    Log.e("ERR", "Response: " + response);
                    Log.e("ERR", "Params:" + params);
                }
                if (response != null)
                {
                    response = Tools.getResponsePayLoad(response, "response");
                }
                // A row counts as accepted only when the payload under "response" equals
                // eventAcceptedByServer4, ignoring case; a null or different reply keeps the row
                // for a later run.
                if (response != null && response.equalsIgnoreCase(Tools.getPropertyFile(c)
                        .getProperty("eventAcceptedByServer4")))
                {
                    listIds.add(key);
                }
            }
        }
        catch (Exception e)
        {

        }
        // Reopened because the connection was closed after reading.
        db = ToolsDataBase.initalizeDB(c);
        for (String str : listIds)
        {
            ToolsDataBase.deleteRow(db, "backup", "id", str);
        }
        ToolsDataBase.closeAll(row, db);
        if (Tools.DEBUG)
        {
            Log.e("ERR", "FINISH");
        }
        c.sendBroadcast(new Intent("android.upd.viewz"));
        super.run();
    }
}
