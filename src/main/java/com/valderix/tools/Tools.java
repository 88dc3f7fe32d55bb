/*
 * Static helpers shared by the app. They read the asset settings and SharedPreferences, store
 * orders and queued events in SQLite through ToolsDataBase, and build the JSON bodies for the web
 * calls. They also send HTTP requests, do distance, bearing and polyline math, and format times,
 * speeds and distances. Other helpers drive the speed service, notifications, dialogs, fragments,
 * images and files. An event is built by getBasicJSON or getJSONFormatWS, written as a backup row
 * by backUp (or by checkConex when offline), and uploaded by SendBackup via startSendBackup.
 * Shared state lives in the static fields (cached properties, listTrasp, the demo flag) and in the
 * "Info" preferences file, which holds keys such as Item, Noti, d, XSpeed and YSpeed.
 */
package com.valderix.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaActionSound;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valderix.fragments.FragmentAnimation;
import com.valderix.fragments.FragmentWorkOrders;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.services.SrvcSpeedCtrl;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import qr.QrReader;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.valderix.async.GetDistance;
import com.valderix.db.DataBase;
import com.valderix.orbinetwork_trucking.R;
import com.valderix.ws_calls.SendBackup;
import com.valderix.ws_calls.WsTruckEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Holds only static members and no instance state, so callers use it without constructing it.
 */
public class Tools {

    public static boolean DEBUG = false;
    /**
     * Only logout resets this to false; as a static it lasts only as long as the process.
     */
    public static boolean isONLYDEMO = false;
    public static final boolean REMOVEUNINSTALL = false;
    public static boolean allowMoving = false;
    /** Geofence radius in metres. */
    public static final int geofence = 300;
    public static final int repeatTries1 = 3;
    /** data.id values of the orders saveOrders found to be transfers of a deleted (911) order. */
    public static List<String> listTrasp = new ArrayList<String>();

    /** Drags a view with the finger and stores its final position as "XSpeed"/"YSpeed" in "Info". */
    public static View.OnTouchListener setDraggableView = new View.OnTouchListener() {
        // Offset between the view's position and the finger's raw screen position, taken on
        // ACTION_DOWN so the view does not jump to put its corner under the finger.
        float dX, dY;

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // getActionMasked strips the pointer index bits, so these cases also match during
            // multi-touch.
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Example: the view at x=100 touched at raw x=130 gives dX=-30; when the
                    // finger moves to raw x=200, the view goes to 170, keeping the grab point
                    // under the finger.
                    dX = v.getX() - e.getRawX();
                    dY = v.getY() - e.getRawY();
                    // Returning true claims the gesture, so the following MOVE and UP events reach
                    // this listener.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    v.setX(e.getRawX() + dX);
                    v.setY(e.getRawY() + dY);
                    return true;
                case MotionEvent.ACTION_UP:
                    // The stored floats are view coordinates relative to the parent, and
                    // getSharedFloat can read them back; apply() writes to disk in the background.
                    prefs(v.getContext(), "Info").edit().putFloat("XSpeed", v.getX()).putFloat("YSpeed", v.getY()).apply();
                    return true;
            }
            // Other actions, such as CANCEL, are not consumed and save no position.
            return false;
        }
    };

    /**
     * Cache for getPropertyFile; it stays null until a load succeeds.
     */
    private static Properties properties;

    /** The settings of asset config.properties, loaded once; empty (never null) if it can't be read. */
    public static synchronized Properties getPropertyFile(Context c) {
        // synchronized makes the check and the load one step across threads, so once a load
        // succeeds every caller gets the same cached object.
        if (properties != null)
            return properties;
        Properties p = new Properties();
        InputStream in = null;
        try {
            in = c.getAssets().open("config.properties");
            p.load(in);
            // Cached only after load succeeds; on failure the empty p is returned uncached, so the
            // next call tries the asset again.
            properties = p;
        } catch (Exception e) {
            Log.e("Tools", "config.properties: " + e);
        } finally {
            // Close errors are ignored because the values are already loaded into p.
            try { if (in != null) in.close(); } catch (Exception e) { }
        }
        return p;
    }

    public static String getString(Context c, int resId) {
        return c.getString(resId);
    }

    public static String getStringResources(Context c, int resId) {
        return getString(c, resId);
    }

    public static int getColor(Context c, int colorResId) {
        // Context.getColor exists from API 23 (M); older releases fall back to Resources.getColor,
        // which takes no theme.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? c.getColor(colorResId) : c.getResources().getColor(colorResId);
    }

    public static Drawable getDrawable(Context c, int drawableResId) {
        // Same split at API 21 (LOLLIPOP) for drawables.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? c.getDrawable(drawableResId) : c.getResources().getDrawable(drawableResId);
    }

    public static int getResourceByStr(Context c, String name) {
        // Looks a drawable up by its resource name at run time; getIdentifier returns 0 when no
        // drawable has that name.
        return c.getResources().getIdentifier(name, "drawable", c.getPackageName());
    }

    public static int getScreenDensity(Context c) {
        // Returns the dots-per-inch bucket (such as 160 or 480), not a scale factor.
        return c.getResources().getDisplayMetrics().densityDpi;
    }

    // ---- SharedPreferences ----

    private static SharedPreferences prefs(Context c, String file) {
        // Each file name is a separate preferences file, readable by this app only.
        return c.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static String getSharedStr(Context c, String file, String key) {
        // null when the key is absent. A key stored as a long by saveSharedPref throws
        // ClassCastException here, because SharedPreferences does not convert types.
        return prefs(c, file).getString(key, null);
    }

    /** The stored text, or "denied" when nothing is stored (never null). */
    public static String getSharedPreferencesEdit(Context c, String file, String key) {
        // Callers test for "denied" to detect absence, so storing the literal text "denied" looks
        // the same as storing nothing.
        return prefs(c, file).getString(key, "denied");
    }

    public static long getShared(Context c, String file, String key) {
        // 0 when absent, the same result as getSharedLong.
        return prefs(c, file).getLong(key, 0);
    }

    public static long getSharedLong(Context c, String file, String key) {
        return prefs(c, file).getLong(key, 0);
    }

    public static int getSharedInt(Context c, String file, String key) {
        // Missing keys read as 0 here, 0f from getSharedFloat and false from getSharedBol.
        return prefs(c, file).getInt(key, 0);
    }

    public static float getSharedFloat(Context c, String file, String key) {
        return prefs(c, file).getFloat(key, 0f);
    }

    public static boolean getSharedBol(Context c, String file, String key) {
        return prefs(c, file).getBoolean(key, false);
    }

    public static boolean sharedContains(Context c, String file, String key) {
        // Lets callers tell a stored 0 or false apart from an absent key.
        return prefs(c, file).contains(key);
    }

    public static void saveShared(Context c, String file, String key, String value) {
        // apply() updates the in-memory map at once and writes the file in the background.
        prefs(c, file).edit().putString(key, value).apply();
    }

    public static void saveShared(Context c, String file, String key, long value) {
        prefs(c, file).edit().putLong(key, value).apply();
    }

    public static void saveSharedPreferences(Context c, String file, String key, String value) {
        prefs(c, file).edit().putString(key, value).apply();
    }

    /** Numeric text (a time in ms such as "LeavTime") is stored as a long, read with getSharedLong. */
    public static void saveSharedPref(Context c, String file, String key, String value) {
        // Example: "1700000000000" is stored as the long 1700000000000, while "12a" or "" fails to
        // parse and is stored as a string. Plain numeric text such as "12" also becomes a long, so
        // getSharedStr on that key throws ClassCastException.
        SharedPreferences.Editor ed = prefs(c, file).edit();
        try {
            ed.putLong(key, Long.parseLong(value));
        } catch (NumberFormatException e) {
            ed.putString(key, value);
        }
        ed.apply();
    }

    public static void saveSharedBool(Context c, String file, String key, boolean value) {
        prefs(c, file).edit().putBoolean(key, value).apply();
    }

    /** commit(): the crash handlers call this right before the process exits. */
    public static void saveSharedInt(Context c, String file, String key, int value) {
        prefs(c, file).edit().putInt(key, value).commit();
    }

    public static void deleteSharedPreferencesField(Context c, String file, String key) {
        prefs(c, file).edit().remove(key).apply();
    }

    public static void deleteSharedPreferences(Context c, String file) {
        // Removes every key in that file; the file itself stays.
        prefs(c, file).edit().clear().apply();
    }

    /** commit(): the reset that calls this kills the process next. */
    public static void deleteSharedFile(Context c, String file) {
        prefs(c, file).edit().clear().commit();
    }

    // ---- local persistence ----

    /** Queues an event: an events row (message, idc, timeStamp) and a backup row for upload, as ToolsDataBase does. */
    public static void backUp(Context c, String idDriver, String idc, String statusCode, String message, String timeStamp) {
        ToolsDataBase.backUp(c, idDriver, idc, statusCode, message, timeStamp);
    }

    /** Same as above on an open database, which is left open. */
    public static void backUp(SQLiteDatabase db, String idDriver, String idc, String statusCode, String message, String timeStamp) {
        saveEvent(db, idDriver, idc, statusCode, message, timeStamp);
        ToolsDataBase.saveToDataBase(db, ToolsDataBase.tableNameBackup, ToolsDataBase.tableFieldsBackup, Arrays.asList(idDriver, idc, statusCode, message, timeStamp));
    }

    /** An events row only (chat history); driverId and statusCode have no column there. */
    public static void saveEvent(SQLiteDatabase db, String driverId, String idc, String statusCode, String data, String timeStamp) {
        // Only data, idc and timeStamp are written, in that order, so the list must line up with
        // ToolsDataBase.tableFieldsEvent.
        ToolsDataBase.saveToDataBase(db, ToolsDataBase.tableNameEvents, ToolsDataBase.tableFieldsEvent, Arrays.asList(data, idc, timeStamp));
    }

    /**
     * Same row as above, written through a Context instead of an open database.
     */
    public static void saveEvent(Context c, String driverId, String idc, String statusCode, String data, String timeStamp) {
        ToolsDataBase.saveToDataBase(c, ToolsDataBase.tableNameEvents, ToolsDataBase.tableFieldsEvent, Arrays.asList(data, idc, timeStamp));
    }

    /**
     * Stores the orders (a JSON array, or one object from a push) that are not stored yet. An order
     * for the same loading place and vehicle as an order deleted by push (status 911, old status in
     * statusX) is its transfer: it takes the old status and movements, the 911 row goes, and its
     * data.id is listed in listTrasp. Returns false when nothing could be read or stored.
     */
    public static boolean saveOrders(Context c, String ordersJson, boolean fromPush) {
        // An array is tried first; a single object (a push) is wrapped in a one-element array, so
        // both take the same loop.
        JSONArray orders = isJArray(ordersJson);
        if (orders == null) {
            JSONObject one = isJson(ordersJson);
            if (one == null)
                return false;
            orders = new JSONArray().put(one);
        }
        // Collected here and assigned to listTrasp at the end, so each call replaces the previous
        // call's transfers rather than adding to them.
        List<String> trasp = new ArrayList<String>();
        boolean ok = true;
        // One database handle serves the whole batch; closeAll runs after the try, on success and
        // failure alike.
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        try {
            // Stored orders are read once before the loop, so an order inserted earlier in this
            // batch is never matched as a deleted one.
            JSONArray stored = ToolsDataBase.getHashTrasp(db);
            for (int x = 0; x < orders.length(); x++) {
                JSONObject order = orders.getJSONObject(x);
                // getString throws when idc is missing. That aborts the rest of the batch and the
                // method returns false, while rows already written stay.
                String idc = order.getString("idc");
                // An idc already present in data is skipped, so the same order delivered twice is
                // stored once.
                if (rowId(db, idc) != null)
                    continue;
                JSONObject info = order.optJSONObject("orderInfo");
                JSONArray vehicle = order.optJSONArray("vehicleInfo");
                // Push orders start at "00" and others at "0"; a matched transfer replaces this
                // with the deleted order's statusX.
                String status = fromPush ? "00" : "0", oldIdc = null, oldId = null;
                // A match needs orderInfo and a non-empty vehicleInfo. Only the first vehicle's
                // code is compared, together with the loading text.
                for (int y = 0; y < stored.length() && info != null && vehicle != null && vehicle.length() > 0; y++) {
                    JSONObject old = stored.getJSONObject(y);
                    if (old.getString("statusCode").equals("911") && old.getString("loading").equals(info.optString("loading"))
                            && old.getString("code").equals(vehicle.getJSONObject(0).optString("code"))) {
                        // optString keeps the current status when the deleted row has no statusX.
                        status = old.optString("statusX", status);
                        oldIdc = old.getString("idc");
                        oldId = old.getString("id");
                        // Blanking statusCode in the snapshot stops the same deleted order from
                        // matching a second new order in this batch.
                        old.put("statusCode", "");
                        // The first matching deleted order wins.
                        break;
                    }
                }
                // distance 99999 = outside every geofence until a position is known
                ToolsDataBase.saveToDataBase(db, ToolsDataBase.tNData, ToolsDataBase.tFData, Arrays.asList(idc, order.toString(), "[]",
                        vehicle == null ? "[]" : vehicle.toString(), info == null ? "{}" : info.toString(), status, "99999"));
                // Movements are moved to the new idc before the old row is deleted. The new row's
                // id is read back after the insert, so listTrasp holds data.id values, not idcs.
                if (oldIdc != null) {
                    ToolsDataBase.updateIdcFromMovements(db, oldIdc, idc);
                    ToolsDataBase.deleteRow(db, ToolsDataBase.tNData, "id", oldId);
                    trasp.add(rowId(db, idc));
                }
            }
        } catch (Exception e) {
            // Any JSON or database error ends the batch; rows written before it remain.
            Log.e("Tools", "saveOrders: " + e);
            ok = false;
        }
        ToolsDataBase.closeAll(null, db);
        // Replaced even when the batch failed, holding the transfers found up to that point.
        listTrasp = trasp;
        return ok;
    }

    /**
     * The data row id for an idc, or null. The ? placeholder binds idc as a value instead of
     * pasting it into the SQL text.
     */
    private static String rowId(SQLiteDatabase db, String idc) {
        Cursor r = db.rawQuery("SELECT id FROM data WHERE idc=?", new String[]{idc});
        // Only the first row is read when several rows share an idc.
        String id = r.moveToFirst() ? r.getString(0) : null;
        r.close();
        return id;
    }

    public static void deleteDatabase(Context c) {
        // Deletes the whole database file, every table included.
        c.deleteDatabase(DataBase.dataBaseName);
    }

    // ---- JSON ----

    /** The uploaded event: {driverId, timeStamp, statusCode, message, idcs:[{idc:[idc]}]}; null on error. */
    public static JSONObject getBasicJSON(String driverId, String idc, String timeStamp, String statusCode, String message) {
        try {
            JSONObject json = new JSONObject();
            json.put("driverId", driverId);
            json.put("timeStamp", timeStamp);
            json.put("statusCode", statusCode);
            json.put("message", message);
            // idcs is a one-element array whose object holds the idc list; setJsonStatus3 appends
            // to that inner list and sendBatteryStatus replaces it.
            json.put("idcs", new JSONArray().put(new JSONObject().put("idc", new JSONArray().put(idc))));
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    /** The request envelope {"data":[{params}]} (a missing key name becomes "null"). */
    public static JSONObject getJsonFormatRequest(Map<String, String> params) {
        // Values go in as strings. A null value makes JSONObject.put remove the key, so such a
        // field is left out of the request.
        JSONObject json = new JSONObject(), item = new JSONObject();
        try {
            for (Map.Entry<String, String> e : params.entrySet())
                item.put(String.valueOf(e.getKey()), e.getValue());
            json.put("data", new JSONArray().put(item));
        } catch (JSONException e) {
            // On an error the envelope is returned without its data array rather than null.
            Log.e("Tools", "getJsonFormatRequest: " + e);
        }
        return json;
    }

    /** Legacy event object sent whole to TRUCK_EVENT2; location is "lat,lng,1". */
    public static JSONObject getJSONFormatWS(Context c, String driverId, String statusCode, String idc, String location) {
        // timeStamp is the current time when the object is built, not a time passed by the caller.
        JSONObject json = new JSONObject();
        try {
            json.put("statusCode", statusCode);
            json.put("driverId", driverId);
            json.put("timeStamp", getTimeStampInMillis());
            json.put("data", location);
            json.put("idc", idc);
        } catch (JSONException e) {
        }
        return json;
    }

    /** The field key of a JSON reply as text (arrays/objects as JSON text), or null. */
    public static String getResponsePayLoad(String response, String key) {
        try {
            // opt returns the raw value, so numbers and booleans come back through toString (for
            // example 5 becomes "5"); JSON null counts as absent.
            Object o = new JSONObject(response).opt(key);
            return o == null || o == JSONObject.NULL ? null : o.toString();
        } catch (Exception e) {
            // A reply that is not a JSON object, or is null, gives null.
            return null;
        }
    }

    /**
     * The parsed array, or null for anything that is not one; saveOrders uses this to tell a list
     * from a single object.
     */
    public static JSONArray isJArray(String s) {
        try {
            return new JSONArray(s);
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject isJson(String s) {
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            return null;
        }
    }

    /** A copy of arr without the given positions. */
    public static JSONArray removeJSON(JSONArray arr, List<Integer> indexes) {
        // Positions are matched with List.contains on boxed Integers, and positions out of range
        // are ignored. Example: [a,b,c] without [1] gives [a,c].
        JSONArray res = new JSONArray();
        for (int x = 0; x < arr.length(); x++)
            if (!indexes.contains(x))
                res.put(arr.opt(x));
        return res;
    }

    public static JSONArray removeJSON(JSONArray arr, int index) {
        // singletonList boxes index, so contains compares it as a value.
        return removeJSON(arr, Collections.singletonList(index));
    }

    /**
     * Same result as removeJSON(arr, index).
     */
    public static JSONArray removeJSONStr(JSONArray arr, int index) {
        return removeJSON(arr, Collections.singletonList(index));
    }

    public static HashMap<String, String> convertJsonToHash(JSONObject json) {
        // Each value becomes text by concatenation: nested objects and arrays as JSON text, and
        // JSON null as "null".
        HashMap<String, String> hash = new HashMap<String, String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            hash.put(key, json.opt(key) + "");
        }
        return hash;
    }

    /** The movements from the first one with statusCode fromStatus to the end; null if none has it. */
    public static JSONArray getJSONArrayFromStatus(JSONArray movements, String fromStatus) {
        // Example: statuses [0,3,5] searched from "3" give [3,5]. Entries that are not objects are
        // passed over in the search but copied once past the match.
        for (int x = 0; x < movements.length(); x++) {
            JSONObject o = movements.optJSONObject(x);
            if (o != null && fromStatus.equals(o.optString("statusCode"))) {
                JSONArray res = new JSONArray();
                for (int y = x; y < movements.length(); y++)
                    res.put(movements.opt(y));
                return res;
            }
        }
        return null;
    }

    public static String getLastStatusCode(JSONArray movements) {
        // A null or empty array gives "0", because optJSONObject(-1) returns null; a last entry
        // without statusCode also gives "0".
        JSONObject last = movements == null ? null : movements.optJSONObject(movements.length() - 1);
        return last == null ? "0" : last.optString("statusCode", "0");
    }

    public static JSONObject isJsonStatusAlreadySaved(JSONArray events, String statusCode) {
        // Returns the first event with that statusCode, passing over entries that are not objects.
        for (int x = 0; x < events.length(); x++) {
            JSONObject o = events.optJSONObject(x);
            if (o != null && statusCode.equals(o.optString("statusCode")))
                return o;
        }
        return null;
    }

    /** Adds idc to an already saved start event (null result), else returns event with its idcs. */
    public static JSONObject setJsonStatus3(JSONObject alreadySaved, JSONObject event, String idc) {
        try {
            if (alreadySaved != null) {
                // Needs the shape getBasicJSON builds. If it is missing, the exception is logged
                // and event is returned as given instead of null.
                alreadySaved.getJSONArray("idcs").getJSONObject(0).getJSONArray("idc").put(idc);
                return null;
            }
            // Overwrites any idcs that event already had.
            event.put("idcs", new JSONArray().put(new JSONObject().put("idc", new JSONArray().put(idc))));
        } catch (JSONException e) {
            Log.e("Tools", "setJsonStatus3: " + e);
        }
        return event;
    }

    public static JSONObject createReportCrash(Context c, String stackTrace, int crashCount) {
        JSONObject json = new JSONObject();
        // Fields are put in turn. A failure such as package info not found leaves out the fields
        // after it and keeps the earlier ones.
        try {
            json.put("error", stackTrace);
            json.put("counter", crashCount);
            json.put("timeStamp", getTimeStampInMillis());
            json.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            json.put("sdk", Build.VERSION.SDK_INT);
            // versionName of this installed package.
            json.put("version", c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName);
            json.put("driverId", ToolsDataBase.getDriverId(c));
        } catch (Exception e) {
        }
        return json;
    }

    public static List<String> getListIdcBurn(String csv) {
        // Example: " a, ,b" gives [a, b]. Each part is trimmed and empty parts are dropped.
        List<String> list = new ArrayList<String>();
        for (String s : csv.split(","))
            if (s.trim().length() > 0)
                list.add(s.trim());
        return list;
    }

    /** The facility of orderInfo.loading ("Client, Facility, City"). */
    public static String getOriginFacility(String orderInfoJson) {
        JSONObject json = isJson(orderInfoJson);
        String loading = json == null ? "" : json.optString("loading");
        // Example: loading "A, B, C" gives "B". Text without a comma comes back whole, and a
        // missing or unreadable JSON gives "".
        String[] parts = loading.split(",");
        return parts.length > 1 ? parts[1].trim() : loading;
    }

    // ---- network and upload ----

    /**
     * Posts params as form fields (a GET without them) and returns the body, or null on any failure.
     * post is true in every call; plain marks the legacy endpoints that answer plain text.
     */
    public static String connectToUrl(String url, Map<String, String> params, boolean post, boolean plain) {
        // plain only changes the Accept header; request sends a POST or a GET depending on whether
        // params is null.
        return request(url, params, plain ? "text/plain, */*" : "application/json, */*");
    }

    /** GET of a routing URL; "" on failure. */
    public static String connectToRoute(String url) {
        String res = request(url, null, "*/*");
        return res == null ? "" : res;
    }

    /**
     * A POST of URL-encoded form fields when params is non-null, otherwise a GET. The whole body
     * is returned only for 2xx codes.
     */
    private static String request(String url, Map<String, String> params, String accept) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 15 s per read, so a dead network fails within a bounded time
            // instead of blocking the calling thread indefinitely.
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.setRequestProperty("Accept", accept);
            // as DownloadRoute: route texts in Spanish
            con.setRequestProperty("Accept-Language", "es");
            if (params != null) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (sb.length() > 0)
                        sb.append('&');
                    // Keys and values are UTF-8 form-encoded and a null value is sent empty: {a=1,
                    // b=null} gives "a=1&b=". Fields follow the map's iteration order.
                    sb.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                }
                // Output must be enabled before getOutputStream; opening that stream starts the
                // request.
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = con.getOutputStream();
                os.write(sb.toString().getBytes("UTF-8"));
                os.close();
            }
            int code = con.getResponseCode();
            // Non-2xx replies give null without reading the error body, so callers see an HTTP
            // error and a network failure the same way.
            if (code < 200 || code > 299)
                return null;
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            // readLine drops line breaks, so a multi-line body comes back as one line; JSON still
            // parses the same.
            while ((line = br.readLine()) != null)
                body.append(line);
            br.close();
            return body.toString();
        } catch (Exception e) {
            Log.w("Tools", "request " + url + ": " + e);
            return null;
        } finally {
            // disconnect in finally releases the connection on every path, early returns included.
            if (con != null)
                con.disconnect();
        }
    }

    public static void startSendBackup(Context c, boolean showDial, SendBackup.OnBackupSend listener) {
        new SendBackup(c, showDial, listener).execute();
    }

    public static void sendPedingData(Context c, boolean showDial, SendBackup.OnBackupSend oBSend, GeoPoint gPoint, GetDistance.OnFinish oFinish, boolean wait) {
        new GetDistance(c, gPoint, showDial, oBSend, oFinish, wait).execute();
    }

    /** Sends a legacy truck event; with no connection it goes straight to the backup table. */
    public static void checkConex(Context c, String driverId, String statusCode, String data, String idc, String timeStamp, WsTruckEvent.OnBackupSend listener) {
        if (isInternetActive2(c) == null) {
            // Values follow the backup field order that backUp also uses: driverId, idc,
            // statusCode, data, timeStamp.
            ToolsDataBase.saveToDataBase(c, ToolsDataBase.tableNameBackup, ToolsDataBase.tableFieldsBackup, Arrays.asList(driverId, idc, statusCode, data, timeStamp));
            if (listener != null)
                listener.updateLayout(false);
            return;
        }
        WsTruckEvent ws = new WsTruckEvent(c, driverId, statusCode, data, idc, timeStamp);
        ws.setOnBackupSend(listener);
        ws.execute();
    }

    /** Queues the battery level, position and speed for the started orders, then uploads. */
    public static void sendBatteryStatus(Context c, GeoPoint gPoint, String statusCode, float speedMps) {
        // Registering a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without
        // registering anything, so nothing needs unregistering.
        Intent bat = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = bat == null ? -1 : bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // Without that intent, level is -1 and scale 100, giving battery "-1".
        int scale = bat == null ? 100 : bat.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        String ts = getTimeStampInMillis();
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        JSONArray idcs = new JSONArray();
        // Orders whose status is none of 0, 00, 11 or 911 are the ones reported. Their idcs
        // replace the single "0" in the event's idc list.
        Cursor r = db.rawQuery("SELECT idc FROM data WHERE status NOT IN (?,?,?,?)", new String[]{"0", "00", "11", "911"});
        while (r.moveToNext())
            idcs.put(r.getString(0));
        r.close();
        try {
            // The event message is the "lat,lng" text. Its idc "0" stays when no order qualifies.
            JSONObject json = getBasicJSON(ToolsDataBase.getDriverId(db), "0", ts, statusCode, gPoint.getLatitude() + "," + gPoint.getLongitude());
            if (idcs.length() > 0)
                json.getJSONArray("idcs").getJSONObject(0).put("idc", idcs);
            json.put("lat", gPoint.getLatitude() + "");
            json.put("lng", gPoint.getLongitude() + "");
            // Integer percent: level 45 of scale 50 gives 90; a scale of 0 sends the raw level and
            // avoids dividing by zero.
            json.put("battery", (scale > 0 ? level * 100 / scale : level) + "");
            // km/h with one decimal: 10 m/s gives "36.0".
            json.put("Speed", convertSpeedKM(c, speedMps));
            // Queued with driver "GROUP", idc "0" and status "15"; the message is the event
            // wrapped in a one-element JSON array.
            backUp(db, "GROUP", "0", "15", "" + new JSONArray().put(json), ts);
        } catch (Exception e) {
            // A null gPoint throws inside the try and is logged; nothing is queued, but the upload
            // below still starts.
            Log.e("Tools", "sendBatteryStatus: " + e);
        }
        ToolsDataBase.closeAll(null, db);
        // The upload runs even when this event failed, so older queued rows are still sent.
        startSendBackup(c, false, null);
    }

    /** "Wifi", "Data" or null when there is no connection. */
    public static String isInternetActive2(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null with no network. A network that is present but not
        // connected also counts as none.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return null;
        // Any type other than Wi-Fi, such as mobile or Ethernet, is reported as "Data".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "Wifi" : "Data";
    }

    public static boolean isInternetAvailable(String host) {
        try {
            // Resolves host through DNS on the calling thread, which blocks; any resolution
            // failure gives false.
            return InetAddress.getByName(host).getHostAddress().length() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Indexed by the signal level 0..4, so the order must stay none, poor, moderate, good, great.
     */
    private static final int[] SIGNAL_LABELS = {R.string.signal_none, R.string.signal_poor, R.string.signal_moderate, R.string.signal_good, R.string.signal_great};

    /** Mobile signal: "Percent", "DBM", "ASU" and "STR" (a string id of the level); null if unknown. */
    public static HashMap<String, Integer> getSignalStrengh(Context c) {
        // TelephonyManager.getSignalStrength exists from API 29 (Q); older releases always get
        // null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return null;
        try {
            SignalStrength ss = ((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).getSignalStrength();
            if (ss == null || ss.getCellSignalStrengths().isEmpty())
                return null;
            // DBM and ASU come from the first cell entry only, while the level comes from the
            // combined SignalStrength.
            CellSignalStrength cell = ss.getCellSignalStrengths().get(0);
            // Clamped to 0..4 so it can index SIGNAL_LABELS. Percent is level times 25, so level 3
            // gives 75.
            int level = Math.max(0, Math.min(4, ss.getLevel()));
            HashMap<String, Integer> hash = new HashMap<String, Integer>();
            hash.put("Percent", level * 25);
            hash.put("DBM", cell.getDbm());
            hash.put("ASU", cell.getAsuLevel());
            hash.put("STR", SIGNAL_LABELS[level]);
            return hash;
        } catch (Exception e) {
            // Any failure, such as no telephony service, gives null.
            return null;
        }
    }

    /** Logs a rejected or failed call; it goes to the trace file when forced or when "d" is "1". */
    public static void saveError(Context c, String response, String detail, boolean toFile) {
        Log.e("Tools", "Error: " + response + " " + detail);
        // The trace file is also written when the "Info" key d holds "1". When d is unset, its
        // "denied" default leaves the file alone.
        if (toFile || getSharedPreferencesEdit(c, "Info", "d").equals("1"))
            saveToFile("Error: " + response + " " + detail);
    }

    /** Appends a line to the trace file OrbiTruck/trace.txt on external storage. */
    public static void saveToFile(String text) {
        try {
            // mkdirs does nothing when the folder exists. Without storage access the FileWriter
            // throws and only a warning is logged.
            File dir = new File(Environment.getExternalStorageDirectory(), "OrbiTruck");
            dir.mkdirs();
            // true opens the file in append mode, so lines pile up across runs.
            FileWriter fw = new FileWriter(new File(dir, "trace.txt"), true);
            fw.write(getTimeStamp() + " " + text + "\n");
            fw.close();
        } catch (Exception e) {
            Log.w("Tools", "saveToFile: " + e);
        }
    }

    public static String getError(Throwable t) {
        StringWriter sw = new StringWriter();
        // Gives the full trace text as printStackTrace prints it, causes included.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    // ---- geo / location ----

    /** Great-circle (haversine) distance in metres. */
    public static double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // 6371000 m is the mean Earth radius; one degree of latitude comes out at about 111195 m.
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Initial bearing from point 1 to point 2, degrees in [0,360). */
    public static double getBearing(double lat1, double lon1, double lat2, double lon2) {
        double f1 = Math.toRadians(lat1), f2 = Math.toRadians(lat2), dL = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dL) * Math.cos(f2);
        double x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dL);
        // atan2 gives -180..180, and adding 360 then taking % 360 maps it into 0..360: -90 (due
        // west) becomes 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Decodes a Google encoded polyline (1e-5 precision). */
    public static List<GeoPoint> decodePolyLines(String encoded) {
        List<GeoPoint> list = new ArrayList<GeoPoint>();
        // lat and lng are running totals in units of 1e-5 degrees, because each encoded point is a
        // delta from the previous one.
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            // Two values per point: first the latitude delta, then the longitude delta.
            for (int k = 0; k < 2; k++) {
                int b, shift = 0, result = 0;
                do {
                    // Each char minus 63 carries 5 data bits; a value of 0x20 or more means
                    // another chunk follows.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Zigzag decoding, where odd results are negative: result 3 gives ~1 = -2 and
                // result 4 gives 2.
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            // Dividing by 1E5 turns units back into degrees: 3850000 gives 38.5.
            list.add(new GeoPoint(lat / 1E5, lng / 1E5));
        }
        return list;
    }

    /** Directions request URL (base from the settings key DIRECTIONS). */
    public static String createRoute(Context c, GeoPoint origin, GeoPoint destination) {
        // mode=driving asks for a road route. Coordinates use Double's text form, which always
        // uses a dot as decimal separator.
        return getPropertyFile(c).getProperty("DIRECTIONS") + "?origin=" + origin.getLatitude() + ","
                + origin.getLongitude() + "&destination=" + destination.getLatitude() + ","
                + destination.getLongitude() + "&mode=driving";
    }

    /** First element of a Distance Matrix reply, or null when the reply is not OK. */
    private static JSONObject getMatrixElement(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // Only the first origin and destination pair is read.
            JSONObject el = json.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0);
            // Both the reply's status and the element's status must be "OK"; an element with any
            // other status gives null.
            if ("OK".equals(json.optString("status")) && "OK".equals(el.optString("status"))) {
                return el;
            }
        } catch (Exception e) {
            // An empty or failed reply is no ETA.
        }
        return null;
    }

    /** ETA of an event: km (kilometres), tiempo (minutes) and their texts; null when the reply is not OK. */
    public static JSONObject getETA(Context c, String response, String distanceToTravel) {
        JSONObject el = getMatrixElement(response);
        if (el == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            // distance.value is in metres and duration.value in seconds: 12300 m gives km "12.3",
            // and 1530 s gives tiempo "26" (25.5 rounded up).
            json.put("km", String.format(Locale.US, "%.1f", el.getJSONObject("distance").getLong("value") / 1000.0));
            json.put("tiempo", "" + Math.round(el.getJSONObject("duration").getLong("value") / 60.0));
            json.put("kmStr", el.getJSONObject("distance").getString("text"));
            json.put("tiempoStr", el.getJSONObject("duration").getString("text"));
            // Echoed back unchanged for the caller.
            json.put("distanceToTravel", distanceToTravel);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    /** ETA (arrival epoch millis at speedMps) and Dist (metres); both "-1" when the reply is not OK. */
    public static JSONObject getETA(Context c, String response, float speedMps, long nowMillis) {
        JSONObject el = getMatrixElement(response);
        String eta = "-1", dist = "-1";
        try {
            // A speed of 0 or less also leaves both values at "-1", since no arrival time can be
            // worked out.
            if (el != null && speedMps > 0) {
                long meters = el.getJSONObject("distance").getLong("value");
                // Travel time is metres over speed, in ms: 9000 m at 15 m/s adds 600000 ms (10
                // minutes) to nowMillis.
                eta = "" + (nowMillis + (long) (meters / speedMps * 1000));
                dist = "" + meters;
            }
        } catch (JSONException e) {
        }
        return etaJson(eta, dist);
    }

    /** ETA used inside the geofence, where no request is made. */
    public static JSONObject getETAEmpty() {
        return etaJson("0", "0");
    }

    private static JSONObject etaJson(String eta, String dist) {
        JSONObject json = new JSONObject();
        try {
            json.put("ETA", eta);
            json.put("Dist", dist);
        } catch (JSONException e) {
        }
        return json;
    }

    /** Parses "lat,lng". */
    public static GeoPoint getLat(String latLng) {
        // Example: "19.4, -99.1" gives (19.4, -99.1). Text without a comma, or with non-numbers,
        // throws.
        String[] str = latLng.split(",");
        return new GeoPoint(Double.parseDouble(str[0].trim()), Double.parseDouble(str[1].trim()));
    }

    /** Newest last known location of the GPS, network and passive providers, or null. */
    public static Location getLastKnowLocationX(Context c) {
        Location best = null;
        try {
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            // Each provider is read on its own, so a disabled or refused one does not hide the
            // others.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                try {
                    Location l = lm.getLastKnownLocation(provider);
                    // The newest fix wins, whatever its accuracy, so a fresh network fix beats an
                    // older GPS one.
                    if (l != null && (best == null || l.getTime() > best.getTime())) {
                        best = l;
                    }
                } catch (Exception e) {
                    Log.w("Tools", "Location " + provider + ": " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.w("Tools", "Location: " + e.getMessage());
        }
        return best;
    }

    public static GeoPoint getLastKnowGPoint(Context c) {
        Location l = getLastKnowLocationX(c);
        return l == null ? null : new GeoPoint(l.getLatitude(), l.getLongitude());
    }

    public static boolean isGpsOn(Context c) {
        try {
            // Only the GPS provider is checked, so network location alone counts as off.
            return ((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    /** Shows the "turn the GPS on" dialog; its button opens the location settings. */
    public static AlertDialog gpsCheckStatus(final Context c) {
        // Cancel has no listener and only dismisses. The dialog is returned so it can be dismissed
        // later.
        return showDialogTwoButtons(c, getString(c, R.string.wait_gps_needed), getString(c, R.string.Gps_dont_turn_off),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Goes through startActivity, so a non-Activity Context gets
                        // FLAG_ACTIVITY_NEW_TASK.
                        startActivity(c, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }, null, getString(c, R.string.ok), getString(c, R.string.cancel));
    }

    // ---- time, speed and distance formats ----

    public static String getTimeStampInMillis() {
        // Epoch milliseconds as decimal text, the timeStamp format the events carry.
        return String.valueOf(System.currentTimeMillis());
    }

    public static String getTimeStamp() {
        // Device time zone; Locale.US keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** Epoch millis as text; values of 10 digits or fewer are taken as seconds. */
    public static String getTimeFormat(Context c, String epoch) {
        // Example: "1700000000" (10 digits) is read as seconds and multiplied by 1000, while
        // "1700000000000" is used as is. Non-numeric text throws NumberFormatException.
        long time = Long.parseLong(epoch.trim());
        return getTimeFormat(c, epoch.trim().length() <= 10 ? time * 1000 : time);
    }

    public static String getTimeFormat(Context c, long epochMillis) {
        // A new SimpleDateFormat each call, since one instance must not be shared across threads;
        // the device time zone applies.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(epochMillis));
    }

    /** Time left until the given epoch millis as "HH:mm:ss", with "-" when it has passed. */
    public static String getTimeBetweenToDates(Context c, String targetMillis) {
        // A target 90 s ahead gives "00:01:30", and one 90 s past gives "-00:01:30". Non-numeric
        // text throws.
        long diff = Long.parseLong(targetMillis.trim()) - System.currentTimeMillis();
        return (diff < 0 ? "-" : "") + convertMillisToTime(Math.abs(diff));
    }

    /** Duration as "HH:mm:ss" (hours not wrapped at 24). */
    public static String convertMillisToTime(long millis) {
        long s = millis / 1000;
        // Example: 90061000 ms gives "25:01:01".
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    /** Duration as "HH:mm:ss.SSS". */
    public static String convertMillisToTimeWhitMillis(long millis) {
        // Example: 1500 ms gives "00:00:01.500".
        return convertMillisToTime(millis) + String.format(Locale.US, ".%03d", millis % 1000);
    }

    /** m/s as "54 km/h"; an infinite input gives "Infinity km/h". */
    public static String convertSpeed(Context c, float metersPerSecond) {
        // 3.6 turns m/s into km/h, and %.0f rounds to a whole number: 10 m/s gives "36 km/h".
        return String.format(Locale.US, "%.0f", metersPerSecond * 3.6) + " " + getDefaultSpeedTermination();
    }

    public static float convertSpeedInt(Context c, float metersPerSecond) {
        // Unrounded float km/h.
        return metersPerSecond * 3.6f;
    }

    public static String convertSpeedKM(Context c, float metersPerSecond) {
        // One decimal, always with a dot: 12.5 m/s gives "45.0".
        return String.format(Locale.US, "%.1f", metersPerSecond * 3.6);
    }

    /** Speed limit (settings key speedLimitMts, m/s) in km/h. */
    public static int getDefaultSpeedInt(Context c) {
        // Example: 22.22 m/s gives 79.992, rounded to 80. A missing or non-numeric speedLimitMts
        // throws.
        return Math.round(convertSpeedInt(c, Float.parseFloat(getPropertyFile(c).getProperty("speedLimitMts"))));
    }

    public static String getDefaultSpeedTermination() {
        return "km/h";
    }

    /** Metres as "850 m" or "12.3 km". */
    public static String convertDist(Context c, int meters) {
        // Whole metres below 1000, otherwise km with one decimal: 999 gives "999 m" and 12345
        // gives "12.3 km".
        return meters < 1000 ? meters + " m" : String.format(Locale.US, "%.1f km", meters / 1000.0);
    }

    public static String parseDistance(String meters) {
        // The text is parsed as a float and truncated toward zero, so "999.9" gives "999 m".
        // convertDist does not read c, so null is passed.
        return convertDist(null, (int) Float.parseFloat(meters));
    }

    // ---- services, messaging, notifications, lifecycle ----

    /** Starts SrvcSpeedCtrl when it is not running; returns the Intent to bind it. */
    public static Intent checkStartService(Context c) {
        Intent i = new Intent(c, SrvcSpeedCtrl.class);
        // getRunningServices lists at least this app's own services on every release, which is all
        // this check needs.
        if (!isServiceRunning(c, SrvcSpeedCtrl.class)) {
            try {
                c.startService(i);
            } catch (IllegalStateException e) {
                // Android 8+ refuses background starts; the service then goes to the foreground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    c.startForegroundService(i);
                }
            }
        }
        return i;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context c, Class<?> serviceClass) {
        try {
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for the whole list, and matching is by class name.
            for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(info.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w("Tools", "isServiceRunning: " + e.getMessage());
        }
        return false;
    }

    public static void stopService(Context c, Class<?> serviceClass, Class<?> caller) {
        Log.e("Tools", "Stopping " + serviceClass.getSimpleName() + " from " + caller.getSimpleName());
        try {
            c.stopService(new Intent(c, serviceClass));
        } catch (Exception e) {
            Log.w("Tools", "stopService: " + e.getMessage());
        }
    }

    /** Registers the client Messenger (replyTo) with the bound service. */
    public static void registerMessager(Messenger service, Messenger replyTo) {
        try {
            // The REGISTER message carries replyTo, the Messenger the service uses to reach this
            // client.
            Message msg = Message.obtain(null, SrvcSpeedCtrl.REGISTER);
            msg.replyTo = replyTo;
            service.send(msg);
        } catch (Exception e) {
            Log.w("Tools", "registerMessager: " + e.getMessage());
        }
    }

    public static void sendMessage(Messenger m, int what, Object obj) {
        // A null Messenger makes this a no-op.
        if (m == null) {
            return;
        }
        try {
            Message msg = Message.obtain(null, what);
            // Across processes, Message.obj must be Parcelable; within one process any object can
            // go.
            msg.obj = obj;
            m.send(msg);
        } catch (Exception e) {
            Log.w("Tools", "sendMessage: " + e.getMessage());
        }
    }

    /**
     * One fixed id, so a new arrival notice replaces the old one and removeNotificationArrive can
     * cancel it; it is also the PendingIntent request code.
     */
    private static final int NOTI_ARRIVE = 1001;

    /** "Arrived at the facility" notification; tapping opens Start with "Sign". Tells the client when m is given. */
    @SuppressWarnings("deprecation")
    public static void showNotification(Context c, Messenger m) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // CLEAR_TOP removes activities above an existing Start, and the Sign extra reaches it.
            Intent i = new Intent(c, Start.class).putExtra("Sign", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_IMMUTABLE is added from API 23 (Android requires it from API 31).
            // UPDATE_CURRENT swaps the new extras into an existing PendingIntent.
            PendingIntent pi = PendingIntent.getActivity(c, NOTI_ARRIVE, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating an existing channel again does nothing, so it is created on every call.
                nm.createNotificationChannel(new NotificationChannel("arrive", getString(c, R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
                b = new Notification.Builder(c, "arrive");
            } else {
                b = new Notification.Builder(c);
            }
            int icon = c.getApplicationInfo().icon;
            // Falls back to a system icon when the app info has none (icon 0). Ongoing means the
            // user cannot swipe the notice away; it stays until removeNotificationArrive.
            b.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_map)
                    .setContentTitle(getString(c, R.string.app_name))
                    .setContentText(getString(c, R.string.title_wo_arrive))
                    .setContentIntent(pi).setOngoing(true);
            nm.notify(NOTI_ARRIVE, b.build());
            // Noti in "Info" records that the notice is showing; removeNotificationArrive deletes
            // it.
            saveSharedBool(c, "Info", "Noti", true);
        } catch (Exception e) {
            Log.w("Tools", "showNotification: " + e.getMessage());
        }
        // Runs even when the notification failed, so the client still hears inGeoFence true.
        if (m != null) {
            Bundle data = new Bundle();
            data.putBoolean("inGeoFence", true);
            Message msg = Message.obtain();
            msg.setData(data);
            try {
                m.send(msg);
            } catch (Exception e) {
                Log.w("Tools", "showNotification: " + e.getMessage());
            }
        }
    }

    /** Cancels the arrival notification; the client (m) reloads its orders. */
    public static void removeNotificationArrive(Context c, Messenger m) {
        try {
            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTI_ARRIVE);
            deleteSharedPreferencesField(c, "Info", "Noti");
        } catch (Exception e) {
            Log.w("Tools", "removeNotificationArrive: " + e.getMessage());
        }
        // Sent even when the cancel failed; a null m, as logout passes, sends nothing.
        sendMessage(m, 10, null);
    }

    public static void startActivity(Context c, Intent i) {
        try {
            // A non-Activity Context, such as a service or the application, needs NEW_TASK to
            // start an activity.
            if (!(c instanceof Activity)) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            c.startActivity(i);
        } catch (Exception e) {
            Log.w("Tools", "startActivity: " + e.getMessage());
        }
    }

    /** Relaunches Start and sends it to the background at once. */
    public static void restartMinimized(Context c) {
        // Start comes up first, then the home screen is placed over it, leaving the app running
        // behind.
        startActivity(c, new Intent(c, Start.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        startActivity(c, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Schedules Start to open again shortly after this process dies. */
    public static void restartAppLast(Context c) {
        try {
            Intent i = new Intent(c, Start.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_CANCEL_CURRENT replaces any pending restart. The RTC alarm fires 1500 ms from
            // now without waking the device.
            PendingIntent pi = PendingIntent.getActivity(c, 0, i,
                    PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
            ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 1500, pi);
        } catch (Exception e) {
            Log.w("Tools", "restartAppLast: " + e.getMessage());
        }
    }

    public static void logout(Context c) {
        // Without a cancel listener, Cancel only closes the dialog.
        logout(c, null);
    }

    /** Asks, then logs the driver out: stops tracking, clears the tables and "Info", shows the login. */
    public static void logout(final Context c, DialogInterface.OnClickListener onCancel) {
        showDialogTwoButtons(c, getString(c, R.string.confirm), getString(c, R.string.exit_anyway),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopService(c, SrvcSpeedCtrl.class, Tools.class);
                        removeNotificationArrive(c, null);
                        ToolsDataBase.cleanDb(c, null);
                        // deleteSharedFile commits synchronously, so the cleared "Info" is on disk
                        // before Start.checkState runs.
                        deleteSharedFile(c, "Info");
                        isONLYDEMO = false;
                        try {
                            // A failure here is only logged; the data is already cleared by then.
                            Start.checkState();
                        } catch (Exception e) {
                            Log.w("Tools", "logout: " + e.getMessage());
                        }
                    }
                }, onCancel, getString(c, R.string.ok), getString(c, R.string.cancel));
    }

    // ---- UI helpers ----

    public static void tos(final Context c, final String text) {
        // Toasts are shown from the main thread, so a call from any other thread posts this
        // Runnable to the main Looper.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(c, text, Toast.LENGTH_SHORT).show();
            }
        };
        // On the main thread the toast is shown at once, without a post.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    public static void showDialog(Context c, String title, String message, String buttonText) {
        try {
            // show() fails when c is not an Activity or its window is gone; that error is only
            // logged.
            new AlertDialog.Builder(c).setTitle(title).setMessage(message).setPositiveButton(buttonText, null).show();
        } catch (Exception e) {
            Log.w("Tools", "showDialog: " + e.getMessage());
        }
    }

    /** Shows and returns a two-button dialog. */
    public static AlertDialog showDialogTwoButtons(Context c, String title, String message, DialogInterface.OnClickListener positive,
                                                   DialogInterface.OnClickListener negative, String positiveText, String negativeText) {
        // Unlike showDialog, errors are not caught here, so c must be a live Activity.
        return new AlertDialog.Builder(c).setTitle(title).setMessage(message).setPositiveButton(positiveText, positive)
                .setNegativeButton(negativeText, negative).show();
    }

    @SuppressWarnings("deprecation")
    public static void setTxtSpanned(TextView tv, String html, boolean append) {
        // FROM_HTML_MODE_LEGACY (API 24+) gives the same output as the older one-argument
        // fromHtml.
        Spanned text = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
        if (append) {
            // append keeps the current text, so several HTML pieces can be built up in one
            // TextView.
            tv.append(text);
        } else {
            tv.setText(text);
        }
    }

    public static TextView getTextViewPoso(Context c, String text) {
        TextView tv = new TextView(c);
        tv.setText(text);
        // Padding is in raw pixels, not dp.
        tv.setPadding(10, 10, 10, 10);
        return tv;
    }

    public static void setLayoutHeight(View v, int heightPx) {
        // heightPx is in pixels. A view without layout params yet throws NullPointerException.
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.height = heightPx;
        v.setLayoutParams(lp);
    }

    public static void moveScrollToBottom(final ScrollView sv) {
        // post waits for layout, so fullScroll sees the final content height.
        sv.post(new Runnable() {
            @Override
            public void run() {
                sv.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    public static void hideKeyboard(Context c, View v) {
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The view's window token picks the window to hide the keyboard from.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public static void rotateView(View v, float fromDegrees, float toDegrees) {
        // The pivot is the view's centre: 0.5 of its own width and height.
        RotateAnimation anim = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(300);
        // fillAfter keeps the final angle drawn after the 300 ms; the view's rotation property
        // does not change, so its touch area does not turn.
        anim.setFillAfter(true);
        v.startAnimation(anim);
    }

    public static void animateViewToPosition(View v, float x, float y, int durationMs) {
        // x and y are absolute positions in the parent, not offsets.
        v.animate().x(x).y(y).setDuration(durationMs).start();
    }

    /** Active order card: every text in white. */
    public static void changeTxtViewColorInParent(ViewGroup parent) {
        // Recurses into nested groups, so texts at any depth turn white. Buttons and EditTexts are
        // TextViews and change too.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(Color.WHITE);
            } else if (child instanceof ViewGroup) {
                changeTxtViewColorInParent((ViewGroup) child);
            }
        }
    }

    /** The "my location" button: dimmed and disabled while the location is read. */
    public static void setLocationView(RelativeLayout myLocationButton, boolean ready) {
        myLocationButton.setEnabled(ready);
        // Alpha 0.5 shows the disabled state.
        myLocationButton.setAlpha(ready ? 1f : 0.5f);
    }

    public static void changeOrientation(Activity a, String ori) {
        // Any other value leaves the orientation unchanged.
        if ("P".equals(ori)) {
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("L".equals(ori)) {
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public static void openSettings(Context c) {
        // Opens this app's page in system settings.
        startActivity(c, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + c.getPackageName())));
    }

    /** Leaves the sign screen: the map of the current Item, or the order list when there is none. */
    public static void frgControl(Fragment f) {
        try {
            // Item is read from "Info"; when absent it reads as "denied", which leads to the order
            // list.
            String item = getSharedPreferencesEdit(f.getContext(), "Info", "Item");
            Start.startFragmentChange(item.equals("denied") ? new FragmentWorkOrders() : new FragmentAnimation(), false);
        } catch (Exception e) {
            Log.w("Tools", "frgControl: " + e.getMessage());
        }
    }

    /** Goes back to the map, which shows the Item just stored. */
    public static void getBack(Fragment f) {
        try {
            Start.startFragmentChange(new FragmentAnimation(), false);
        } catch (Exception e) {
            Log.w("Tools", "getBack: " + e.getMessage());
        }
    }

    public static void cleanBackStack(FragmentManager fm) {
        try {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, emptying the back stack.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException e) {
            // Called while a transaction runs (a fragment's onResume): pop once it is done.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public static void cleanAllFrgs(FragmentManager fm) {
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment f : fm.getFragments()) {
            if (f != null) {
                ft.remove(f);
            }
        }
        // commitAllowingStateLoss lets this run after onSaveInstanceState, but the removal can be
        // lost if the activity is restored.
        ft.commitAllowingStateLoss();
    }

    /** True when a back-stack entry has that name. */
    public static boolean searchFragment(FragmentManager fm, String name) {
        // Only names are compared; entries added with a null name never match.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            if (name.equals(fm.getBackStackEntryAt(i).getName())) {
                return true;
            }
        }
        return false;
    }

    // ---- device, media, files ----

    /** Camera capture into <external storage>/<name>.jpg (lower case), answered to requestCode. */
    public static void takePicture(Context c, String name, int requestCode) {
        // The name is lower-cased, so "Sign" and "sign" share one file.
        File f = new File(Environment.getExternalStorageDirectory(), name.toLowerCase(Locale.US) + ".jpg");
        allowFileUris();
        // EXTRA_OUTPUT makes the camera write the full image to f instead of returning a
        // thumbnail.
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        // c must be an Activity; a ClassCastException is caught and logged like any other failure.
        try {
            ((Activity) c).startActivityForResult(i, requestCode);
        } catch (Exception e) {
            Log.w("Tools", "takePicture: " + e.getMessage());
        }
    }

    /** The APK installer and the camera get file:// URIs (no FileProvider in this build). */
    private static void allowFileUris() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
    }

    /** Opens the QR reader; its answer comes back as the extra "result". */
    public static void startQrReader(Activity a, int requestCode) {
        // The result arrives in a's onActivityResult with requestCode.
        a.startActivityForResult(new Intent(a, QrReader.class), requestCode);
    }

    /** bm turned by the EXIF orientation of the file at path. */
    public static Bitmap getCorrectOrientation(String path, Bitmap bm) throws IOException {
        // Throws IOException when the file can't be read; a missing tag counts as normal.
        int ori = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        // Only the three plain rotations are handled; mirrored and transposed orientations give 0.
        int deg = ori == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : ori == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : ori == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        return rotate(bm, deg);
    }

    /** bm turned by deg degrees (0, 90, 180 or 270); bm itself for 0. */
    static Bitmap rotate(Bitmap bm, int deg) {
        if (deg == 0) {
            return bm;
        }
        Matrix m = new Matrix();
        m.postRotate(deg);
        // createBitmap builds a new, filtered bitmap, and bm itself stays unchanged.
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
    }

    /** Decodes base64 image data, sampled down until its longer side is at most maxSide (0: full size); null on bad data. */
    private static Bitmap decodeBase64(String base64, int maxSide) {
        try {
            // DEFAULT accepts line breaks in the text. Invalid base64 throws
            // IllegalArgumentException, caught below.
            return decodeSampled(Base64.decode(base64, Base64.DEFAULT), maxSide);
        } catch (Exception e) {
            Log.w("Tools", "decodeBase64: " + e.getMessage());
            return null;
        }
    }

    /** Decodes image data, sampled down until its longer side is at most maxSide (0: full size); null on bad data. */
    static Bitmap decodeSampled(byte[] data, int maxSide) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // This first pass reads only the width and height, not the pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, o);
        int sample = 1;
        // Power-of-two sampling: 1600x1200 with maxSide 400 tries 1 (1600), then 2 (800), then 4
        // (400), and decodes at about 400x300.
        while (maxSide > 0 && Math.max(o.outWidth, o.outHeight) / sample > maxSide) {
            sample *= 2;
        }
        // Fresh options turn inJustDecodeBounds off for the real decode; data that can't be
        // decoded gives null.
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, o);
    }

    public static ImageView getImageFromBase64Noti(Context c, String base64) {
        ImageView img = new ImageView(c);
        img.setAdjustViewBounds(true);
        // A null bitmap from bad data leaves the ImageView empty.
        img.setImageBitmap(decodeBase64(base64, 400));
        return img;
    }

    public static Bitmap getImageFromBase642(Context c, String base64) {
        return decodeBase64(base64, 200);
    }

    public static Bitmap getImageFromBase64NoReduction(Context c, String base64) {
        return decodeBase64(base64, 0);
    }

    /** The view (signature pad) drawn on white, as base64 JPEG; "" when it has no size. */
    public static String saveImage(Context c, View signature) {
        try {
            // A view with zero width or height, not yet laid out, throws IllegalArgumentException,
            // which gives "".
            Bitmap bm = Bitmap.createBitmap(signature.getWidth(), signature.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            // White goes down first because JPEG has no alpha, and transparent pixels would
            // otherwise turn black.
            canvas.drawColor(Color.WHITE);
            signature.draw(canvas);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Quality 50 of 100 trades detail for a smaller upload.
            bm.compress(Bitmap.CompressFormat.JPEG, 50, out);
            // DEFAULT breaks lines every 76 chars, which decodeBase64 accepts.
            return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            Log.w("Tools", "saveImage: " + e.getMessage());
            return "";
        }
    }

    public static void copyFile(Context c, File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            // Parent folders are created; an existing dst is overwritten.
            if (dst.getParentFile() != null) {
                dst.getParentFile().mkdirs();
            }
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at end of file, and a 0 would also end the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            Log.w("Tools", "copyFile: " + e.getMessage());
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
            }
        }
    }

    /** Deletes everything inside the cache folder. */
    public static void cleanCache(Context c) {
        try {
            // The cache folder itself stays; only its contents go.
            deleteContents(c.getCacheDir());
        } catch (Exception e) {
            Log.w("Tools", "cleanCache: " + e.getMessage());
        }
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    // Children are deleted first, since File.delete removes only empty folders.
                    deleteContents(f);
                }
                // Failed deletes are ignored, so whatever can't be removed stays.
                f.delete();
            }
        }
    }

    public static void playDefaultNotificationSound(Context c) {
        try {
            // getRingtone returns null when the default notification sound can't be resolved.
            Ringtone r = RingtoneManager.getRingtone(c, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (r != null) r.play();
        } catch (Exception e) {
            Log.w("Tools", "sound: " + e.getMessage());
        }
    }

    public static void playDefaultSoundCamera(Context c) {
        try {
            new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
        } catch (Exception e) {
            Log.w("Tools", "shutter: " + e.getMessage());
        }
    }

    /** true: vibrates in a loop (SOS held); false: stops. */
    @SuppressWarnings("deprecation")
    public static void startVibration(Context c, boolean on) {
        Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null) return;
        if (on) {
            // Pattern {0, 500, 200}: start at once, 500 ms on, 200 ms off. Repeat index 0 loops
            // from the start until cancel().
            v.vibrate(new long[]{0, 500, 200}, 0);
        } else {
            v.cancel();
        }
    }

    @SuppressWarnings("deprecation")
    public static void startVibrationNoti(Context c) {
        Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        // One 300 ms pulse.
        if (v != null) v.vibrate(300);
    }

    public static boolean isGooglePlayInstalled(Context c) {
        try {
            // getPackageInfo throws NameNotFoundException when the store package is absent, giving
            // false.
            c.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** May this app install APKs (unknown sources)? */
    @SuppressWarnings("deprecation")
    public static boolean isUnknownSourceActive(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the permission is per app; earlier releases use one global setting.
            return c.getPackageManager().canRequestPackageInstalls();
        }
        return Settings.Secure.getInt(c.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
    }

    /** Opens the package installer for the downloaded APK. */
    public static void startUpdApk(Context c, String apkPath) {
        allowFileUris();
        // The archive MIME type makes the system hand the file to the package installer.
        startActivity(c, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(apkPath)),
                "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Base64 of the UTF-8 bytes; "" for null. */
    public static String encodeStr(String s) {
        if (s == null) {
            return "";
        }
        try {
            // NO_WRAP keeps the output on one line: "ab" gives "YWI=".
            return Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            return s;
        }
    }
}
