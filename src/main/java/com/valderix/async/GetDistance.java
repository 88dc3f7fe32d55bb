/*
 * Builds a distance and travel time for each pending backup row (message 'F') and merges the
 * results into one grouped JSON message. For each row the origin is the current position, or the
 * last position saved for its idc, and the destination is the order's loading or unloading
 * location. getData caches lookups per origin;destination key in jsonLocas and sets the shared
 * `same` flag, which doInBackground reads right after the call to choose between adding a new idcs
 * entry and appending the idc to an existing one. Rows whose lookup fails keep their position in
 * shared preferences for a later retry. onPostExecute then starts the backup send, or offers a
 * retry or reports an error through OnFinish.
 */
package com.valderix.async;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.valderix.orbinetwork_trucking.R;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;
import com.valderix.ws_calls.SendBackup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class GetDistance extends AsyncTask<Void, String, Integer> {

    Context c;

    /**
     * json to save
     */
    JSONObject jsonToSave;

    /**
     * Result of the web
     */
    int duration, distance;

    /**
     * Actual position
     */
    GeoPoint gPoint;

    /**
     * Indicate if show dialog
     */
    boolean showDial;

    AlertDialog dial;

    /**
     * List of points
     */
    JSONObject jsonLocas;

    /**
     * Listener to get response of web-service
     */
    SendBackup.OnBackupSend obSend;

    /**
     * Listener to indicate work is finished
     */
    OnFinish oFinish;

    /**
     * Indicates the destination was already queried from the same origin
     */
    private boolean same;

    /**
     * File of properties
     */
    private Properties p;

    /**
     * Variable to indicate the "Connecting..." text to use
     */
    String loading;

    /**
     * Variable to put "... of ..." part
     */
    String of;


    /**
     * The property file and the strings are loaded on the calling thread. jsonLocas is created per
     * instance, so cached lookups last only for one execution.
     */
    public GetDistance(Context c, GeoPoint gPoint, boolean showDial, SendBackup.OnBackupSend obSend, OnFinish oFinish, boolean wait) {
        this.c = c;
        this.gPoint = gPoint;
        this.showDial = showDial;
        this.obSend = obSend;
        this.oFinish = oFinish;
        p = Tools.getPropertyFile(c);
        jsonLocas = new JSONObject();
        loading = Tools.getStringResources(c, R.string.connecting);
        of = Tools.getStringResources(c, R.string.of);
    }

    @Override
    protected void onPreExecute() {
        Log.e("GetDistance", "STARTED");
        if (showDial) {
            dial = new ProgressDialog(c);
            dial.setTitle(Tools.getStringResources(c, R.string.obtaining_distance));
            dial.setMessage(loading);
            dial.setCancelable(false);
            dial.show();
        }
        super.onPreExecute();
    }

    /**
     * Calls dial with no null check; safe only because progress is published only when showDial is
     * true and the dialog exists.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        dial.setMessage(loading + " " + values[0]);
        super.onProgressUpdate(values);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        //All demo accounts should not used web services
        Log.e("GetDistance", "isONLYDEMO: " + Tools.isONLYDEMO);
        // In demo mode no lookup is made and 0 is returned, so onPostExecute goes straight to
        // starting the backup send.
        if (Tools.isONLYDEMO) {
            checkDemoRemove();
            return 0;
        }
        int counter = 1;
        String distanceToTravel = c.getResources().getString(R.string.distance_to_travel);
        String in = c.getResources().getString(R.string.in);
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        // Column indexes used below: 0 orderTask, 1 statusCode, 2 idc, 3 timeStamp, 4 orderInfo, 5
        // idDriver, 7 backup id.
        Cursor row = db.rawQuery("SELECT orderTask,statusCode,a.idc,timeStamp,orderInfo,a.idDriver,a.timeStamp,a.id FROM backup a INNER JOIN data b ON a.idc=b.idc WHERE message=?;", new String[]{"F"});
        int rows = row.getCount();
        if (rows < 1) {
            ToolsDataBase.closeAll(row, db);
            return 0;
        }

        List<String> listIds = new ArrayList<>();
        GeoPoint current = gPoint;
        // Lookup works because a cache hit in getData returns the same instance stored when it was
        // first fetched, which is the key put here.
        HashMap<JSONObject, JSONObject> entries = new HashMap<>(); // each looked-up ETA and the idcs entry made for it
        if (row.moveToFirst()) {
            //Call to GoogleAPIs to distance matrix
            do {
                //Fall back to the last location saved for the idc
                if (current == null) {
                    // When no position was given, gPoint is replaced for each row by the position
                    // saved for that idc. If none was saved it becomes null, getData's catch
                    // returns null, and the row goes to the retry branch.
                    gPoint = getLocaOfIdc(row.getString(2), row.getString(1));
                }
                if (showDial) {
                    // Shows text such as "3 of 7" (the "of" string between the counter and the
                    // total), so the user can follow the lookups.
                    publishProgress(counter + " " + of + " " + row.getCount());
                    counter++;
                }

                JSONObject jsonETA = getData(row.getString(0), distanceToTravel, in, row.getString(1));
                if (jsonETA != null) {
                    //Set the title of the event
                    String title = Tools.getString(c, R.string.starting_travel) + " " + distanceToTravel;
                    //checks if is on XXX code
                    if (row.getString(1).equals("XXX")) {
                        // The branch order matters: a startOut row that picks up a container gets
                        // the title with the distance text before the plain startOut title is
                        // tried.
                        title = Tools.getString(c, R.string.pick_container_outside);
                    }
                    //Inside driver GEO-FENCE and pick up a container
                    else if (ToolsDataBase.pickUpContainer(c, row.getString(0)) && row.getString(1).equals(p.getProperty("startOut"))) {
                        title = Tools.getString(c, R.string.going_for_container) + " " + distanceToTravel;
                    } else if (row.getString(1).equals(p.getProperty("start"))) {
                        title = Tools.getString(c, R.string.starting_travel) + " ";
                    } else if (row.getString(1).equals(p.getProperty("startOut"))) {
                        title = Tools.getString(c, R.string.going_for_container);
                    } else if (Integer.parseInt(row.getString(1)) > Integer.parseInt(p.getProperty("start"))
                            && Integer.parseInt(row.getString(1)) <= Integer.parseInt(p.getProperty("loadingLeave"))) {
                        // Any status above "start" and up to "loadingLeave" is treated as leaving
                        // the geo-fence, with the loading origin taken from orderInfo.
                        title = Tools.getString(c, R.string.leaving_geofence) + ", " + getLeavingOrigin(row.getString(4));
                    }

                    //Set explanation
                    String titleEvent = "";
                    try {
                        // If either string key is missing, the event text stays "".
                        titleEvent = title + " " + jsonETA.getString("kmStr") + " " + in + " " + jsonETA.getString("tiempoStr");
                    } catch (Exception ex) {

                    }

                    //If json is null, means it is the first element to process
                    if (jsonToSave == null) {
                        // The first successful row creates the group message, so its driver,
                        // timestamp, status and title head the whole group; its idcs[0] gets this
                        // lookup's km and tiempo.
                        jsonToSave = Tools.getBasicJSON(row.getString(5), row.getString(2), row.getString(3), row.getString(1), title);
                        try {
                            jsonToSave.getJSONArray("idcs").getJSONObject(0).put("km", jsonETA.getString("km"));
                            jsonToSave.getJSONArray("idcs").getJSONObject(0).put("tiempo", jsonETA.getString("tiempo"));
                            entries.put(jsonETA, jsonToSave.getJSONArray("idcs").getJSONObject(0));
                        } catch (Exception ex) {

                        }
                    } else {
                        try {
                            // When the destination was already queried, the idc is attached to
                            // the entry made for that lookup.
                            if (!same) {
                                JSONArray jArray = new JSONArray();
                                JSONObject jsonTemp = new JSONObject();
                                jsonTemp.put("km", jsonETA.getString("km"));
                                jsonTemp.put("tiempo", jsonETA.getString("tiempo"));
                                jArray.put(row.getString(2));
                                jsonTemp.put("idc", jArray);
                                jsonToSave.getJSONArray("idcs").put(jsonTemp);
                                entries.put(jsonETA, jsonTemp);
                            } else {
                                // Relies on the entry having an "idc" array; the entries built in
                                // this method have one.
                                entries.get(jsonETA).getJSONArray("idc").put(row.getString(2));
                            }
                        } catch (Exception ex) {

                        }
                    }
                    //Add registry to delete
                    listIds.add(row.getString(7));
                    //Save event into the data base
                    db.execSQL("UPDATE events SET data=? WHERE idc=? AND timeStamp=?;",
                            new Object[]{titleEvent, row.getString(2), row.getString(3)});
                    //ETA json for events
                    JSONObject jsonIdc = Tools.getBasicJSON(row.getString(5), row.getString(2), row.getString(3), row.getString(1), title);
                    // A separate per-idc JSON with this row's own km and tiempo is stored through
                    // updateMovements, apart from the group message.
                    try {
                        jsonIdc.getJSONArray("idcs").getJSONObject(0).put("km", jsonETA.getString("km"));
                        jsonIdc.getJSONArray("idcs").getJSONObject(0).put("tiempo", jsonETA.getString("tiempo"));
                        ToolsDataBase.updateMovements(db, row.getString(2), jsonIdc);
                    } catch (Exception ex) {

                    }
                    // The lookup succeeded, so any position saved for retry is removed.
                    ctrLocation(row.getString(2), false);
                    // rows ends as the number of rows whose lookup failed; for example 5 pending
                    // rows with 3 successes return 2.
                    rows--;
                } else {
                    //Keep the location of the idc to retry later
                    ctrLocation(row.getString(2), true);
                }
            } while (row.moveToNext());

        }
        // The first processed backup row is rewritten to hold the whole group, with idc '0' and
        // idDriver 'GROUP', so its message is no longer 'F' and it is not picked up again. Every
        // other processed row is deleted. With no successes the list is empty and nothing changes.
        for (int x = 0; x < listIds.size(); x++) {
            if (x == 0) {
                db.execSQL("UPDATE backup SET message=?,idc='0',idDriver='GROUP' WHERE id=?;",
                        new Object[]{String.valueOf(jsonToSave), listIds.get(0)});
            } else {
                ToolsDataBase.deleteRow(db, "backup", "id", listIds.get(x));
            }
        }

        ToolsDataBase.checkDistanceRecords(db);
        // Cursor and database are closed only after every write above.
        ToolsDataBase.closeAll(row, db);
        return rows;
    }

    /**
     * Clears the whole backup table only when the first user row's userId is one of the two listed
     * names; otherwise nothing is removed.
     */
    private void checkDemoRemove() {
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("SELECT userId FROM user", null);
        if (row.moveToFirst()) {
            if ((row.getString(0).equals("Debug") || row.getString(0).equals("Debug2"))) {
                db.delete("backup", null, null);
            }
        }
        ToolsDataBase.closeAll(row, db);
    }

    /**
     * Finish execution
     */
    @Override
    protected void onPostExecute(Integer result) {
        c.sendBroadcast(new Intent("android.upd.viewz"));
        if (showDial && dial != null) {
            if (dial.isShowing()) {
                dial.cancel();
            }
        }
        // Counted after processing, so it includes the group row and any rows that failed.
        int regs = ToolsDataBase.getCount(c, "backup");
        // Tells the user GPS is needed only when no position was known, the dialog is in use, and
        // at least one lookup failed.
        if (gPoint == null && showDial && result > 0) {
            Tools.showDialog(c, Tools.getString(c, R.string.wait_gps_needed), Tools.getString(c, R.string.gps_find_you), Tools.getString(c, R.string.close));
        }
        // No failed rows, so sending starts at once; otherwise the user is offered a retry, or
        // without a dialog hasError is reported.
        if (result < 1) {
            Tools.startSendBackup(c, showDial, obSend);
        } else {
            if (showDial) {
                if (regs > 0) {
                    //Show how many registers has left
                    Tools.showDialogTwoButtons(c, Tools.getStringResources(c, R.string.left_send) + " " + regs + " " + Tools.getStringResources(c, R.string.register), Tools.getStringResources(c, R.string.want_retry), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Tools.startSendBackup(c, showDial, obSend);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }, Tools.getStringResources(c, R.string.ok1),
                            Tools.getStringResources(c, R.string.cancel));
                }
            }
            else if (regs > 0 && oFinish != null) {
                oFinish.hasError();
            }
        }
        super.onPostExecute(result);
    }

    /**
     * Returns the "loading" field of the order info, or "" when the field is missing or the text
     * is not valid JSON.
     */
    private String getLeavingOrigin(String jsonText) {
        String origin = "";
        try {
            JSONObject json = new JSONObject(jsonText);
            if(json.has("loading")) {
                origin = json.getString("loading");
            }
        } catch (Exception ex) {
            Log.w("GetDist", "Error: " + ex.getMessage());
        }
        return origin;
    }

    /**
     * Get the ETA
     *
     * @return ETA as JSONObject
     */
    private JSONObject getData(String orderTask, String distanceToTravel, String in, String statusCode) {
        // Reset on every call, so the caller sees true only for a cache hit in this call.
        same = false;
        JSONObject jsonObject = null;

        try {
            String url, destination;
            JSONObject json = new JSONObject(orderTask);
            //Set the location Of the container
            destination = json.getString("locationUnloadingType");
            // Statuses at or below "start" go to the loading location and higher ones to the
            // unloading location; "XXX" always uses unloading. If "start" were 10, status 8 would
            // use loading and 12 unloading.
            if (!statusCode.equals("XXX") && Integer.parseInt(statusCode) <= Integer.parseInt(p.getProperty("start"))) {
                destination = json.getString("locationLoadingType");
            }
            String currentLoca = gPoint.getLatitude() + "," + gPoint.getLongitude();
            // Origin text holds the full latitude and longitude, so two rows share a lookup only
            // when both the exact position and the destination match.
            String key = currentLoca + ";" + destination;
            //Control the equals points
            if (jsonLocas.has(key)) {
                same = true;
                jsonObject = jsonLocas.getJSONObject(key);
            } else {
                url = Tools.getPropertyFile(c).getProperty("DISTANCE_MATRIX") + "?origins=" + currentLoca + "&destinations=" + destination;

                String response = Tools.connectToRoute(url);
                Log.e("GetDist", "REsponse: " + response);
                jsonObject = Tools.getETA(c, response, distanceToTravel);
                Log.e("GetDist", "ETA: " + jsonObject);
                jsonLocas.put(key, jsonObject);
                distance = 0;
                duration = 0;
            }
        } catch (Exception ex) {
            // Any failure, including a null gPoint or a missing location key, gives null, which
            // the caller treats as a row to retry.
            Log.w("GetDist-dI", "Error: " + ex.getMessage());
            jsonObject = null;
        }

        return jsonObject;
    }



    /**
     * Method to decode the ETA
     *
     * @param eta
     * @return
     */
    private String decodeETA(String eta, String in) {
        try {
            JSONObject json = new JSONObject("{" + eta);
            String km = json.getString("kmStr");
            String time = json.getString("timeStr");
            eta = json.getString("distanceToTravel") + " " + km + " " + in + " " + time;
        } catch (Exception ex) {

        }
        return eta;
    }

    /**
     * Removes all unnecessary info to get the km distance and time
     *
     * @param eta
     * @return
     */
    private String decodeETAWS(String distanceToTravel, String eta, String in) {
        try {
            JSONObject jsonETA = new JSONObject(eta);
            eta = distanceToTravel + "\",\"km\":\"" + jsonETA.getString("km") + "\", \"tiempo\":\"" + jsonETA.getString("tiempo") + "\"}";
        } catch (Exception ex) {

        }
        return eta;
    }

    /**
     * Read-modify-write of the idc to "lat,lng" map kept in shared preferences under
     * "Info"/"Idcs"; the map is written back even if a step inside the try failed.
     */
    private void ctrLocation(String idc, boolean add) {
        JSONObject json = new JSONObject();
        String idcsStr = Tools.getSharedStr(c, "Info", "Idcs");
        try {
            if (idcsStr != null) {
                json = new JSONObject(idcsStr);
            }
            if (add) {
                json.put(idc, gPoint.getLatitude() + "," + gPoint.getLongitude());
            } else {
                if (json.has(idc)) {
                    json.remove(idc);
                }
            }
        } catch (Exception ex) {
            Log.w("GetDist", "Error :" + ex.getMessage());
        }
        Tools.saveShared(c, "Info", "Idcs", "" + json);
    }

    /**
     * Returns null when nothing is stored, the idc is absent, or the stored text cannot be parsed
     * as two numbers.
     */
    private GeoPoint getLocaOfIdc(String idc, String status) {
        String vals = Tools.getSharedStr(c, "Info", "Idcs");
        if (vals != null) {
            try {
                JSONObject json = new JSONObject(vals);
                String[] array = json.getString(idc).split(",");
                return new GeoPoint(Double.parseDouble(array[0]), Double.parseDouble(array[1]));
            } catch (Exception ex) {
                Log.w("GetDist", "Error " + ex.getMessage());
            }
        }
        return null;
    }

    public interface OnFinish {
        /**
         * If error exist after finish listener can get the information
         */
        void hasError();
    }

}
