/*
 * Computes travel-time estimates from the device's current GeoPoint to the destinations of active
 * orders and stores them as one JSON backup message, on its own thread. run calls checkDistance,
 * which reads the user and data tables, picks each order's loading or unloading location by its
 * status, queries the route service once per distinct destination and collects the results into
 * the JSON parsed from data. avoidDuplicate then writes that JSON into the backup table under
 * status code "96". When checkDistance returns true, run starts a GetDistance task, then prepares
 * a Looper and starts a backup send. The speed field is shared by these steps: checkDistance may
 * raise it for each new destination.
 */
package com.valderix.thread;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Log;

import com.valderix.async.GetDistance;
import com.valderix.services.SrvcSpeedCtrl;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class GetGpsDistance extends Thread
{
    private Context c;
    private String data;
    private GeoPoint gPoint;
    private String locationStrActual;
    float speed;
    private boolean wait;
    private String eta;

    public GetGpsDistance(Context c, GeoPoint gPoint, String data, float speed, boolean wait)
    {
        this.c = c;
        this.gPoint = gPoint;
        // Holds the position as "lat,lon", the form used for the origins parameter of the route
        // URL.
        this.locationStrActual = "" + gPoint.getLatitude() + "," + gPoint.getLongitude();
        this.data = data;
        this.speed = speed;
        this.wait = wait;
        // Stays null until checkDistance reads an ETA, so the log line in run shows null when no
        // route was computed.
        eta = null;
    }

    @Override
    public void run()
    {
        Log.e("GetGpsDistance", "Start Obtaining ETA SPEED: " + speed);
        boolean good = checkDistance();
        Log.e("GetGpsDistance", "Starting SendBackup ETA: " + eta + " Good: " + good);
        data = null;

        if (good)
        {
            // Skipped when checkDistance returns false, which happens on an empty route response,
            // an ETA containing "-", or no matching data rows.
            new GetDistance(c, gPoint, false, null, null, wait).execute();
        }
        try
        {
            // Gives this worker thread a Looper before startSendBackup runs; an exception from
            // either call is swallowed.
            Looper.prepare();
            Tools.startSendBackup(c, false, null);
        }
        catch (Exception e)
        {

        }
        super.run();
    }


    /**
     * Returns true once at least one data row matches and neither early return is taken;
     * exceptions inside a row are printed and do not change this, but a missing or non-numeric
     * property throws before the loop.
     */
    private synchronized boolean checkDistance()
    {

        // Maps destination string to its idcs entry, so a destination is requested once per run.
        HashMap<String, JSONObject> distance = new HashMap<>();
        Properties p = Tools.getPropertyFile(c);
        // Status threshold: orders with a status below it go to their loading location, the others
        // to their unloading location.
        int loadingLeave = Integer.parseInt(p.getProperty("loadingLeave"));
        boolean complete = false;
        String start = p.getProperty("start");
        String finish = p.getProperty("finish");
        String timeStamp = Tools.getTimeStampInMillis();
        // Floor for the speed used in ETA calculation.
        float minETA = Float.parseFloat(p.getProperty("minSpeedETA"));
        Cursor row = null;
        String driverId = null;
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        // Only the first user row is used; driverId stays null if the table is empty.
        row = db.rawQuery("SELECT userId FROM user", null);

        if (row.moveToFirst())
        {
            driverId = row.getString(0);
        }
        ToolsDataBase.closeAll(row, null);

        JSONObject json = new JSONObject();
        HashMap<String, Integer> hash = Tools.getSignalStrengh(c);
        try
        {
            // If data is not valid JSON the catch leaves json as an empty object, without driverId
            // or Signal.
            json = new JSONObject(data);
            json.put("driverId", driverId);
            json.put("Signal", hash.get("Percent"));
        }
        catch (Exception e)
        {
        }

        // Statuses are compared as integers. Example: start "2", finish "9" selects statuses 2 to
        // 8 and 10 and above.
        row = db.rawQuery("SELECT idc,orderTask,status,loadingType,distance FROM data WHERE " +
                "CAST(status AS INTEGER)>=? AND CAST(status AS INTEGER)!=?", new String[]
                {start, finish});

        if (Tools.DEBUG)
        {
            Log.e("GetGpsDistance", "Rows: " + row.getCount() + " HASH:" + hash);
        }
        if (row.moveToFirst())
        {
            do
            {
                try
                {
                    String idc = row.getString(0);
                    JSONObject jsonOrder = new JSONObject(row.getString(1));
                    String position;
                    // Example: loadingLeave 5, status "3" gives locationLoadingType; status "5"
                    // gives locationUnloadingType.
                    if (Integer.parseInt(row.getString(2)) < loadingLeave)
                    {
                        position = jsonOrder.getString("locationLoadingType");
                    }
                    else
                    {
                        position = jsonOrder.getString("locationUnloadingType");
                    }
                    // A destination seen before reuses its ETA; this idc is appended to that
                    // destination's idcs entry.
                    if (distance.containsKey(position))
                    {
                        distance.get(position).getJSONArray("idc").put(idc);
                    }
                    else
                    {
                        String url = Tools.getPropertyFile(c).getProperty("DISTANCE_MATRIX") + "?origins=" +
                                "" + locationStrActual + "&destinations=" + position;
                        // Average speed stored in the loadingType column; 0 when it is missing or
                        // unparseable.
                        float containerSpeed = getContainerSpeed(row.getString(3));
                        // Example with minETA 10: container speed 30 sets speed to 30; container 0
                        // and speed 5 give 10; container 0 and speed 20 keep 20. A raised speed
                        // carries over to later destinations.
                        if (containerSpeed > minETA)
                        {
                            speed = containerSpeed;
                        }
                        else if (speed < minETA)
                        {
                            speed = minETA;
                        }
                        JSONObject jsonETA = Tools.getETAEmpty();
                        // Default above the geofence, so a missing or non-numeric distance still
                        // leads to a route request.
                        int dist = Tools.geofence + 1000;
                        try
                        {
                            // Clamps large values before parseInt so it cannot overflow; e.g.
                            // "3000000000" becomes Integer.MAX_VALUE.
                            if (Long.parseLong(row.getString(4)) >= Integer.MAX_VALUE)
                            {
                                dist = Integer.MAX_VALUE;
                            }
                            else
                            {
                                dist = Integer.parseInt(row.getString(4));
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        // Inside the geofence no request is made and the empty ETA from
                        // getETAEmpty is used.
                        if (dist > Tools.geofence)
                        {
                            String response = Tools.connectToRoute(url);

                            // An empty response aborts the whole pass: nothing is saved and row
                            // and db are closed first.
                            if (response.isEmpty())
                            {
                                ToolsDataBase.closeAll(row, db);
                                return false;
                            }
                            jsonETA = Tools.getETA(c, response, speed, System.currentTimeMillis());
                        }

                        eta = jsonETA.getString("ETA");
                        // An ETA containing "-" also aborts the pass without saving.
                        if (eta.contains("-"))
                        {
                            row.moveToLast();
                            ToolsDataBase.closeAll(row, db);
                            Log.e("GetGpsDistance", "Has - " + eta);
                            return false;
                        }
                        // Builds the entry {"idc":[idc],"ETA":eta,"Dist":dist} for this
                        // destination.
                        JSONArray jArrayIdcs = new JSONArray();
                        JSONArray jArrayIdc = new JSONArray();
                        JSONObject jsonIdc = new JSONObject();
                        jArrayIdc.put(idc);
                        jsonIdc.put("idc", jArrayIdc);
                        jsonIdc.put("ETA", eta);
                        jsonIdc.put("Dist", jsonETA.getString("Dist"));
                        jArrayIdcs.put(jsonIdc);
                        // Speed is written only with the first entry, so it records the speed in
                        // force for the first destination.
                        if (json.has("idcs"))
                        {
                            json.getJSONArray("idcs").put(jsonIdc);
                        }
                        else
                        {
                            json.put("Speed", Tools.convertSpeedKM(c, speed));
                            json.put("idcs", jArrayIdcs);
                        }
                        // The map holds the same object that sits in json's idcs array, so idcs
                        // appended later for this destination appear in the saved message.
                        distance.put(position, jsonIdc);
                    }
                    // Set for every row handled without an exception, including rows whose
                    // destination was already seen.
                    complete = true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            while (row.moveToNext());
        }
        else
        {
            // With no matching rows and no started task, the speed service and GetDistance are
            // stopped.
            if (!ToolsDataBase.isTaskStarted(db, row))
            {
                Tools.stopService(c, SrvcSpeedCtrl.class, GetDistance.class);
            }
        }

        // No matching rows means nothing is written and the method returns false.
        if (row.getCount() == 0)
        {
            json = null;
        }
        if (json != null)
        {
            complete = true;
            // Saved only when at least one destination produced an entry.
            if (json.has("idcs"))
            {
                avoidDuplicate(db, "96", json, timeStamp);
            }
        }
        ToolsDataBase.closeAll(row, db);

        return complete;

    }

    /**
     * Keeps a single status-code entry: it deletes the row with that status code, then in the
     * first backup row's JSON array removes entries with that code, appends json and writes the
     * merged array back. If backup is empty, it inserts a new GROUP row.
     */
    private void avoidDuplicate(SQLiteDatabase db, String statusCode, JSONObject json, String timeStamp)
    {
        Cursor row = db.rawQuery("SELECT id FROM backup WHERE statusCode=?", new String[]
        {statusCode});

        if (row.moveToFirst())
        {
            ToolsDataBase.deleteRow(db, "backup", "id", row.getString(0));
        }
        row.close();
        row = db.rawQuery("SELECT id,message FROM backup", null);
        List<Integer> listIds = new ArrayList<>();
        if (row.moveToFirst())
        {
            // When the message is not a JSON array, the row is neither updated nor replaced.
            JSONArray jArray = Tools.isJArray(row.getString(1));
            if (jArray != null)
            {
                for (int x = 0; x < jArray.length(); x++)
                {
                    try
                    {
                        // Entries without a statusCode throw and are kept. Example: codes
                        // ["12","96","96"] give indices [1,2]; after removal and append the array
                        // is [the "12" entry, json].
                        if (jArray.getJSONObject(x).getString("statusCode").equals(statusCode))
                        {
                            listIds.add(x);
                        }
                    }
                    catch (Exception e)
                    {

                    }
                }
                jArray = Tools.removeJSON(jArray, listIds);
                jArray.put(json);
                if (jArray != null && jArray.length() > 0)
                {
                    // Only the first backup row returned is rewritten.
                    db.execSQL("UPDATE backup SET message=? WHERE id=?;", new Object[]
                            {"" + jArray, row.getString(0)});
                }
            }
        }
        else
        {
            Tools.backUp(db, "GROUP", "0", "96", "" + json, timeStamp);
        }
        ToolsDataBase.closeAll(row, db);
    }

    private void removeLast(SQLiteDatabase db, String statusCode, JSONObject json, String timeStamp)
    {
        Cursor row = db.rawQuery("SELECT id FROM backup WHERE statusCode=?", new String[]
        {statusCode});

        if (row.moveToFirst())
        {
            do
            {
                db.execSQL("UPDATE backup SET message=? WHERE id=?;", new Object[]
                        {"" + json, row.getString(0)});
            }
            while (row.moveToNext());
        }
        else
        {
            Tools.backUp(db, "GROUP", "0", "96", "" + json, timeStamp);
        }
        ToolsDataBase.closeAll(row, null);
    }


    private void saveDistance(SQLiteDatabase db, List<String> value)
    {
        ContentValues values = new ContentValues();
        String[] tableFields = ToolsDataBase.tableFieldsBackup;

        for (int x = 0; x < tableFields.length; x++)
        {
            if (value == null)
            {
                values.put(tableFields[x], "FailP");
            }
            else
            {
                values.put(tableFields[x], value.get(x));
            }
        }

        db.insert("backup", null, values);
    }

    /**
     * Parses JSON with string fields Counter and Speed and returns Speed / Counter, e.g. "120" /
     * "4" gives 30; returns 0 when Counter is 0 or parsing fails.
     */
    private float getContainerSpeed(String js)
    {
        float averageSpeed = 0;
        try
        {
            JSONObject json = new JSONObject(js);
            int counter = Integer.parseInt(json.getString("Counter"));
            averageSpeed = counter == 0 ? 0 : Float.parseFloat(json.getString("Speed")) / counter;
        }
        catch (Exception e)
        {

        }
        return averageSpeed;
    }
}
