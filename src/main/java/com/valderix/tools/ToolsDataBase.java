package com.valderix.tools;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Messenger;
import android.util.Log;

import com.valderix.db.DataBase;
import com.valderix.fragments.FragmentNotifications;
import com.valderix.orbinetwork_trucking.R;
import com.valderix.services.SrvcSpeedCtrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * All members are static; containersIn is the only mutable field shared between calls.
 */
public class ToolsDataBase {
    public static final String tableNameUser = "user";
    /**
     * Column arrays pair with value lists by index in saveToDataBase and saveToDB, so their order
     * decides which value lands in which column.
     */
    public static final String[] tableFieldsUser = {"userId", "userName", "userType", "userCelphone", "companyName", "pic"};

    public static final String tableNameBackup = "backup";
    public static final String[] tableFieldsBackup = {"idDriver", "idc", "statusCode", "message", "timeStamp"};

    public static final String tableNameEvents = "events";
    public static final String[] tableFieldsEvent = {"data", "idc", "timeStamp"};
    /**
     * tableFieldsEvent2 adds the frl column; updateEvents fills it with its flag, while the other
     * event writers use the three-column form and leave frl out of the insert.
     */
    public static final String[] tableFieldsEvent2 = {"data", "idc", "timeStamp", "frl"};
    public static final String tNData = "data";

    /**
     * isAContainerMoving and isAContainerMovingAndInside reach the status and distance columns as
     * indices 5 and 6, so reordering this array changes those queries.
     */
    public static final String[] tFData = {"idc", "orderTask", "loadingType", "vehicleInfo", "orderInfo", "status", "distance"};

    public static final String tNMovement = "movements";
    /**
     * updateMovements writes indices 1 and 3 (data and extra, where extra holds the latest
     * statusCode), and checkMovementsTimer deletes by index 2 (timeStamp).
     */
    public static final String[] tFMovement = {"idc", "data", "timeStamp", "extra"};

    /**
     * Reset to 0 at the start of each isInGeofenceInt call, raised for each row found entering a
     * geofence and lowered for each container picked up outside; that call returns it.
     */
    private static int containersIn = 0;
    private static final String[] tables = {tableNameUser, tNData, tableNameBackup, tableNameEvents, tNMovement};

    /**
     * A delete with null where and null arguments removes every row but keeps the table and its
     * schema.
     */
    public static void deleteTable(Context c, String table) {
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        db.delete(table, null, null);
        ToolsDataBase.closeAll(null, db);
    }

    /**
     * Each call builds a new DataBase helper and returns its writable connection; the caller owns
     * it and is expected to release it through closeAll.
     */
    public static SQLiteDatabase initalizeDB(Context c) {
        DataBase admin = new DataBase(c);
        return admin.getWritableDatabase();
    }

    /**
     * Read-only counterpart of initalizeDB, used by isTaskStarted(Context).
     */
    public static SQLiteDatabase initDbRead(Context c) {
        DataBase admin = new DataBase(c);
        return admin.getReadableDatabase();
    }

    /**
     * Pairs key[x] with lVal.get(x) for each list entry, so the list may be shorter than key (the
     * remaining columns are left out of the insert) but a longer list runs past the end of key.
     * The insert result is not checked.
     */
    public static void saveToDataBase(Context c, String table, String[] key, List<String> lVal) {
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        ContentValues values = new ContentValues();
        for (int x = 0; x < lVal.size(); x++) {
            values.put(key[x], lVal.get(x));
        }
        db.insert(table, null, values);
        ToolsDataBase.closeAll(null, db);
    }

    /**
     * Same pairing as the Context overload, but on the caller's connection and without closing it,
     * so it can run inside loops that keep one connection open.
     */
    public static void saveToDataBase(SQLiteDatabase db, String table, String[] key, List<String> lVal) {
        ContentValues values = new ContentValues();
        for (int x = 0; x < lVal.size(); x++) {
            values.put(key[x], lVal.get(x));
        }
        db.insert(table, null, values);
    }

    /**
     * Returns true as soon as the backup table has at least one row; the row contents are not
     * read.
     */
    public static boolean searchBitacora(Context c) {
        boolean backup = false;
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("SELECT * FROM backup", null);
        if (row.moveToFirst()) {
            backup = true;
        }
        ToolsDataBase.closeAll(row, db);
        return backup;
    }

    /**
     * The query text is appended directly after "UPDATE <table> ", so it must start with the SET
     * clause, for example "SET distance='0' WHERE id=4", and any values in it must already be
     * quoted.
     */
    public static void updateTable(Context c, String table, String query) {
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        db.execSQL("UPDATE " + table + " " + query);
        ToolsDataBase.closeAll(null, db);
    }

    /**
     * keys and value are paired by index, so value needs at least keys.length entries; where uses
     * ? placeholders bound in order to whereVal.
     */
    public static void updateRow(SQLiteDatabase db, String[] keys, String[] value, String table, String where, String[] whereVal) {
        ContentValues cv = new ContentValues();
        for (int x = 0; x < keys.length; x++) {
            cv.put(keys[x], value[x]);
        }
        db.update(table, cv, where, whereVal);
    }

    /**
     * Removes every row whose column equals the value, which is bound as an argument rather than
     * pasted into the SQL.
     */
    public static void deleteRow(Context c, String table, String columnField, String variable) {
        SQLiteDatabase db = initalizeDB(c);
        db.delete(table, columnField + "=?", new String[]{variable});
        ToolsDataBase.closeAll(null, db);
    }

    public static void deleteRow(SQLiteDatabase db, String table, String columnField, String variable) {
        db.delete(table, columnField + "=?", new String[]{variable});
    }

    /**
     * The first string is the column name and the second its value; the same condition is applied
     * to data, backup and events in turn, while movements and user are left alone.
     */
    public static void removeInfoFromIdc(Context c, String idc, String idcValue) {
        SQLiteDatabase db = initalizeDB(c);
        String where = idc + "=?";
        db.delete(tNData, where, new String[]{idcValue});
        db.delete(tableNameBackup, where, new String[]{idcValue});
        db.delete(tableNameEvents, where, new String[]{idcValue});
        ToolsDataBase.closeAll(null, db);
    }

    /**
     * Delegates to Context.deleteDatabase, which removes the named database file from the app's
     * storage.
     */
    public static void deleteDatabase(Context c, String dataBaseName) {
        c.deleteDatabase(dataBaseName);
    }

    /**
     * Array form of saveToDataBase that loops over key instead of the values, so extra values
     * beyond key.length are ignored.
     */
    public static void saveToDB(Context c, String table, String[] key, String[] value) {
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        ContentValues values = new ContentValues();
        // Every key/value pair is stored, so the value array must have at least key.length entries.
        for (int x = 0; x < key.length; x++) {
            values.put(key[x], value[x]);
        }
        db.insert(table, null, values);
        ToolsDataBase.closeAll(null, db);
    }

    /**
     * Returns the first column of the first matching row, or the literal "breakThis" when nothing
     * matches; a matched SQL NULL comes back as null. isTaskInside depends on that literal to mean
     * "no row".
     */
    public static String getField(Context c, String field, String table, String condition) {
        String res = "breakThis";
        SQLiteDatabase db = initalizeDB(c);
        String query = "SELECT " + field + " FROM " + table;
        // The condition is pasted in as raw SQL, so callers must quote or escape values
        // themselves, as getIdToMove does with DatabaseUtils.sqlEscapeString.
        if (condition != null)
            query += " WHERE " + condition;
        Cursor row = db.rawQuery(query, null);
        if (row.moveToFirst()) {
            res = row.getString(0);
        }
        ToolsDataBase.closeAll(row, db);
        return res;
    }

    /**
     * Same lookup on the caller's connection; only the cursor is closed, so the connection stays
     * usable.
     */
    public static String getField(SQLiteDatabase db, String field, String table, String condition) {
        String res = "breakThis";
        String query = "SELECT " + field + " FROM " + table;
        if (condition != null)
            query += " WHERE " + condition;
        Cursor row = db.rawQuery(query, null);
        if (row.moveToFirst()) {
            res = row.getString(0);
        }
        ToolsDataBase.closeAll(row, null);
        return res;
    }

    /**
     * Without a condition this reads whichever row SQLite returns first for the table, giving
     * "breakThis" only when the table is empty.
     */
    public static String getField(Context c, String field, String table) {
        String res = "breakThis";
        SQLiteDatabase db = initalizeDB(c);
        Cursor row = db.rawQuery("SELECT " + field + " FROM " + table, null);
        if (row.moveToFirst()) {
            res = row.getString(0);
        }
        ToolsDataBase.closeAll(row, db);
        return res;
    }

    /**
     * Unlike getField, this returns null rather than "breakThis" when the user table is empty;
     * sendMovilTurnOn relies on that null.
     */
    public static String getDriverId(Context c) {
        String res = null;
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("SELECT userId FROM user", null);
        if (row.moveToFirst()) {
            res = row.getString(0);
        }
        ToolsDataBase.closeAll(row, db);
        return res;
    }

    /**
     * Connection-sharing form of getDriverId; only the cursor is closed.
     */
    public static String getDriverId(SQLiteDatabase db) {
        String res = null;
        Cursor row = db.rawQuery("SELECT userId FROM user", null);
        if (row.moveToFirst()) {
            res = row.getString(0);
        }
        ToolsDataBase.closeAll(row, null);
        return res;
    }

    /**
     * Joins the names with commas and drops the trailing comma, so {"idc","status"} becomes
     * "idc,status"; the result array has one slot per selected column in that order.
     */
    public static String[] getFields(Context c, String[] fields, String table, String condition) {
        String strFields = "";
        for (String item : fields) {
            strFields += item + ",";
        }
        if (strFields.endsWith(",")) {
            strFields = strFields.substring(0, strFields.length() - 1);
        }
        SQLiteDatabase db = initalizeDB(c);
        Cursor row = db.rawQuery("SELECT " + strFields + " FROM " + table + (condition == null ? "" : " WHERE " + condition), null);
        // The result is null when there is no matching row. A null condition reads the first row.
        String[] res = new String[row.getColumnCount()];
        if (row.moveToFirst()) {
            for (int x = 0; x < row.getColumnCount(); x++) {
                res[x] = row.getString(x);
            }
        } else {
            res = null;
        }
        ToolsDataBase.closeAll(row, db);
        return res;
    }

    /**
     * Moves to the last matching row and joins all of its columns with commas, so field may list
     * several columns; the condition is always added after WHERE.
     */
    public static String getLastField(Context c, String field, String table, String condition) {
        String res = "";
        SQLiteDatabase db = initalizeDB(c);
        Cursor row = db.rawQuery("SELECT " + field + " FROM " + table + " WHERE " + condition, null);
        // For columns a and b holding "x" and "y" this builds "x,y,", and the substring below
        // trims it to "x,y".
        if (row.moveToLast()) {
            for (int x = 0; x < row.getColumnCount(); x++) {
                res += row.getString(x) + ",";
            }
        }

        // With no row the text is still empty, so substring(0, -1) throws; the catch keeps the
        // empty string as the result.
        try {
            res = res.substring(0, res.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ToolsDataBase.closeAll(row, db);
        return res;
    }

    /**
     * Returns the plates of every transport row joined to the task whose work order id is stored
     * in shared preferences under Info/Item, in cursor order.
     */
    public static String[] getTrasnportPgr(Context c) {
        int x = 0;
        String id = Tools.getSharedPreferencesEdit(c, "Info", "Item");
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("SELECT plates FROM transport a INNER JOIN tasks b ON a.idOrder=b.idWorkOrders AND idWorkOrders=?", new String[]{id});
        // The array is sized from the cursor count, so each matching row has a slot and no match
        // gives an empty array rather than null.
        String[] s = new String[row.getCount()];
        if (row.moveToFirst()) {
            do {
                s[x] = row.getString(0);
                x++;
            } while (row.moveToNext());
        }
        ToolsDataBase.closeAll(row, db);
        return s;
    }

    /**
     * Counts rows through the cursor size, so the table must have an id column; the initial -1 is
     * always replaced.
     */
    public static int getCount(Context c, String table) {
        int res = -1;
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("SELECT id FROM " + table, null);
        res = row.getCount();
        ToolsDataBase.closeAll(row, db);
        return res;
    }

    /**
     * SQL's != is never true against NULL, so rows whose idDriver or message is NULL are not
     * counted, along with rows holding "ERR" or "F".
     */
    public static int getCountBackup(Context c) {
        int res = -1;
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("SELECT * FROM backup WHERE idDriver!=? AND message!=?", new String[]{"ERR", "F"});
        res = row.getCount();
        ToolsDataBase.closeAll(row, db);
        return res;
    }

    /**
     * The where text is raw SQL; the count is 0 when no row matches and the cursor size otherwise.
     */
    public static int getCountW(Context c, String table, String where) {
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("SELECT * FROM " + table + " WHERE " + where, null);
        int x = 0;
        if (row.moveToFirst()) {
            x = row.getCount();
        }
        ToolsDataBase.closeAll(row, db);
        return x;
    }

    /**
     * Returns the ids of data rows whose last vehicleInfo entry has plates different from those of
     * the row with the given id.
     */
    public static List<String> getIdToMove(Context c, String id) {
        List<String> lId = new ArrayList<String>();
        // When that row is missing getField yields "breakThis", which does not parse as a JSON
        // array, so the reference plates stay "".
        String strV = ToolsDataBase.getField(c, "vehicleInfo", "data", "id=" + DatabaseUtils.sqlEscapeString(id)), cont = "";
        try {
            JSONArray jArray = new JSONArray(strV);
            // The last entry of the vehicleInfo array is taken as the current vehicle; an empty
            // array throws and leaves the reference as "".
            cont = jArray.getJSONObject(jArray.length() - 1).getString("plates");
        } catch (Exception e) {
            e.printStackTrace();
        }

        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("SELECT id,vehicleInfo FROM data", null);
        if (row.moveToFirst()) {
            do {
                String rowPlates = "";
                try {
                    JSONArray jArray = new JSONArray(row.getString(1));
                    rowPlates = jArray.getJSONObject(jArray.length() - 1).getString("plates");
                } catch (Exception e) {
                }
                // A row whose vehicleInfo fails to parse compares as "", so with a blank reference
                // those rows are the ones left out and every row with plates is returned; the
                // reference row itself is always left out because its plates match.
                if (!cont.equals(rowPlates)) {
                    lId.add(row.getString(0));
                }
            } while (row.moveToNext());
        }
        ToolsDataBase.closeAll(row, db);
        return lId;
    }

    /**
     * True only when orderTask parses as a JSON object that has an "Unhook" key; text that is not
     * a JSON object yields false after the stack trace is printed.
     */
    public static boolean pickUpContainer(Context c, String orderTask) {
        try {
            JSONObject jsonLoading = new JSONObject(orderTask);
            if (jsonLoading.has("Unhook")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns each distinct idc once, in the order of first appearance, by checking the list
     * before adding.
     */
    public static List<String> getListIds(Context c) {
        List<String> list = new ArrayList<String>();
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("SELECT idc FROM data", null);
        if (row.moveToFirst()) {
            do {
                if (!list.contains(row.getString(0))) {
                    list.add(row.getString(0));
                }
            } while (row.moveToNext());
        }
        ToolsDataBase.closeAll(row, db);
        return list;
    }

    /**
     * Each deleteTable call opens and closes its own connection; the movements table is not
     * emptied here.
     */
    public static void cleanDb(Context c, String event) {
        deleteTable(c, tNData);
        deleteTable(c, tableNameBackup);
        deleteTable(c, tableNameUser);
        deleteTable(c, tableNameEvents);
    }

    /**
     * ****************************** Events **************************************************************
     */
    public static void sendArrivals(Context c, GeoPoint gp, List<String> listValidIdc) {
        // Handles containers that have entered a geofence: rows whose stored distance lies in [0,
        // Tools.geofence) and whose status is start or loadingLeave. Rows at start move to the
        // loading status, and rows at loadingLeave move to the unloading status. Each row gets an
        // event, a movement entry and a status update, and the rows are also gathered into one
        // grouped record per direction.
        Properties p = Tools.getPropertyFile(c);
        String start = p.getProperty("start");
        String load = p.getProperty("loading");
        String unload = p.getProperty("unloading");
        String finishLoad = p.getProperty("loadingLeave");
        // driverId comes from the user row with id '1', so it is "breakThis" when that row is
        // absent; statusCode and moveTo live outside the loop, so a row whose orderInfo fails to
        // parse reuses the previous row's values.
        String driverId = ToolsDataBase.getField(c, "userId", tableNameUser, "id='1'"), statusCode = "",
                moveTo = "";
        String timeStamp = Tools.getTimeStampInMillis();
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        JSONObject jsonLoad = null, jsonUnload = null;
        // The geofence value and the status properties are concatenated into the SQL, and distance
        // is cast to an integer so that text such as "99999" compares as a number.
        Cursor row = db.rawQuery("SELECT id,status,idc,orderInfo,orderTask,distance FROM data WHERE CAST(distance AS INTEGER)<" + Tools.geofence + " AND CAST(distance AS INTEGER)>=0 AND (status='" + start + "' OR status='" + finishLoad + "')", null);
        Log.e("ToolsDB", "ROW: " + row.getCount() + " List: " + listValidIdc);
        if (row.moveToFirst()) {
            do {
                String loadingSignF = null;
                try {
                    //Loading Order Info To Check
                    JSONObject jsonOrderInfo = new JSONObject(row.getString(3));
                    // A start row whose orderTask carries "Unhook" takes this branch, is not added
                    // to the grouped loading record, and later receives loadingSignF as its status
                    // instead of the loading status.
                    if (ToolsDataBase.pickUpContainer(c, row.getString(4)) && row.getString(1).equals(p.getProperty("start"))) {
                        loadingSignF = p.getProperty("loadingSignF");
                        statusCode = load;
                        moveTo = jsonOrderInfo.getString("loading");
                    } else if (row.getString(1).equals(start)) {
                        statusCode = load;
                        moveTo = jsonOrderInfo.getString("loading");
                        // The first row of each direction creates the grouped record and sets its
                        // valid flag from that row alone; later rows only append their idc to
                        // idcs[0].idc, so the flag reflects the first container only.
                        if (jsonLoad == null) {
                            jsonLoad = Tools.getBasicJSON(driverId, row.getString(2), timeStamp, statusCode, Tools.getStringResources(c, R.string.inside_geofence) + " " + moveTo);
                            if (listValidIdc != null && listValidIdc.contains(row.getString(2))) {
                                jsonLoad.put("valid", "1");
                            } else
                                jsonLoad.put("valid", "0");
                        } else {
                            // Relies on the JSON from Tools.getBasicJSON holding an idcs array
                            // whose first object has an idc array.
                            jsonLoad.getJSONArray("idcs").getJSONObject(0).getJSONArray("idc").put(row.getString(2));
                        }
                    } else {
                        statusCode = unload;
                        moveTo = jsonOrderInfo.getString("unloading");
                        if (jsonUnload == null) {
                            jsonUnload = Tools.getBasicJSON(driverId, row.getString(2), timeStamp, statusCode, Tools.getStringResources(c, R.string.inside_geofence) + " " + moveTo);
                            if (listValidIdc != null && listValidIdc.contains(row.getString(2))) {
                                jsonUnload.put("valid", "1");
                            } else
                                jsonUnload.put("valid", "0");
                        } else {
                            jsonUnload.getJSONArray("idcs").getJSONObject(0).getJSONArray("idc").put(row.getString(2));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The validated or not-validated suffix is added after the grouped record was
                // built, so it reaches the per-row event and movement text but not the grouped
                // message.
                if (listValidIdc != null && listValidIdc.contains(row.getString(2))) {
                    moveTo += " " + Tools.getString(c, R.string.validated);
                } else
                    moveTo += " " + Tools.getString(c, R.string.no_validated);

                Tools.saveEvent(db, driverId, row.getString(2), statusCode, Tools.getStringResources(c, R.string.inside_geofence) + " " + moveTo, timeStamp);
                JSONObject jsonMovements = Tools.getBasicJSON(driverId, row.getString(2), timeStamp, statusCode, Tools.getStringResources(c, R.string.inside_geofence) + " " + moveTo);
                try {
                    if (listValidIdc != null && listValidIdc.contains(row.getString(2))) {
                        jsonMovements.put("valid", "1");
                    } else {
                        jsonMovements.put("valid", "0");
                    }
                } catch (Exception e) {

                }
                ToolsDataBase.updateMovements(db, row.getString(2), jsonMovements);

                // The substitution affects only the data update below; the event and movement
                // saved above keep the loading status.
                if (loadingSignF != null)
                    statusCode = loadingSignF;

                // loadingType is reset to '[]', which updateSpeedTimes cannot read as a trip
                // object, so trip totals restart from its fallback on the next fix.
                db.execSQL("UPDATE data SET status=?,loadingType='[]' WHERE id=?", new Object[]{statusCode, row.getString(0)});
                try {
                    JSONObject jTemp = new JSONObject(row.getString(4));
                    // For contracterName values containing gpo_modelo, the status read before the
                    // update decides an override: at or below the loading code the row becomes
                    // '6', otherwise at or below the unloading code it becomes '10'. Parse
                    // failures are swallowed and the status written above stays.
                    if (jTemp.has("contracterName") && jTemp.getString("contracterName").toLowerCase(Locale.getDefault()).contains("gpo_modelo") && (Integer.parseInt(row.getString(1)) <= Integer.parseInt(load))) {
                        db.execSQL("UPDATE data SET status='" + 6 + "' WHERE id=?;", new Object[]{row.getString(0)});
                    } else if (jTemp.has("contracterName") && jTemp.getString("contracterName").toLowerCase(Locale.getDefault()).contains("gpo_modelo") && (Integer.parseInt(row.getString(1)) <= Integer.parseInt(unload))) {
                        db.execSQL("UPDATE data SET status='" + 10 + "' WHERE id=?;", new Object[]{row.getString(0)});
                    }
                } catch (Exception eTest) {
                }

            } while (row.moveToNext());
        }
        if (jsonLoad != null) {
            //Save Event Info & grouped backup
            Tools.backUp(db, "GROUP", "0", "15", "" + jsonLoad, timeStamp);
        }
        if (jsonUnload != null) {
            //Save Event Info & grouped backup
            Tools.backUp(c, "GROUP", "0", "15", "" + jsonUnload, timeStamp);
        }
        // TimeSign is stored in shared preferences under Info whenever either grouped record was
        // built.
        if (jsonLoad != null || jsonUnload != null) {
            Tools.saveShared(c, "Info", "TimeSign", System.currentTimeMillis());
        }
        row.close();
        // The cursor is reused to count backup rows, and the connection is closed before the send
        // helper runs, which fires only when that count is above zero.
        row = db.rawQuery("SELECT * FROM backup", null);
        int size = row.getCount();
        ToolsDataBase.closeAll(row, db);

        if (size > 0)
            Tools.sendPedingData(c, false, null, gp, null, false);
    }

    /**
     * Builds two display lines for one task id: an arrival-time line and a folio line. A parse
     * failure after the first line was added leaves a one-entry list, and a missing row or an
     * earlier failure leaves it empty.
     */
    public static List<String> loadAnimation(Context c, String idc) {
        Properties p = Tools.getPropertyFile(c);
        List<String> l = new ArrayList<String>();
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("SELECT orderTask,orderInfo,status FROM data WHERE id=?", new String[]{idc});
        if (row.moveToFirst()) {
            try {
                JSONObject jsonOrderTask = new JSONObject(row.getString(0));
                JSONObject jsonInfo = new JSONObject(row.getString(1));
                int statusCode = Integer.parseInt(row.getString(2));
                int finishLoad = Integer.parseInt(p.getProperty("loadingLeave"));
                int startOut = Integer.parseInt(p.getProperty("startOut"));

                // From loadingLeave onward the unloading deliveryTime is shown, except for a row
                // at exactly startOut, which falls back to the loading pickupTime line.
                if (statusCode >= finishLoad && statusCode != startOut) {
                    l.add(Tools.getStringResources(c, R.string.time_to_arrival_unloading) + "\n" + jsonOrderTask.getString("deliveryTime"));
                    l.add(Tools.getString(c, R.string.folio) + ": " + jsonInfo.getString("so"));
                } else {
                    l.add(Tools.getStringResources(c, R.string.time_to_arrival_loading) + "\n" + jsonOrderTask.getString("pickupTime"));
                    l.add(Tools.getString(c, R.string.folio) + ": " + jsonInfo.getString("so"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ToolsDataBase.closeAll(row, db);
        return l;
    }

    /**
     * Returns true when every row strictly between start and finish, leaving out loadingLeave
     * rows, sits at loadingSignF or unloadingSignF; with no such rows the counts are both 0, so
     * the result is true.
     */
    public static boolean isSignsComplete(Context c) {
        Properties p = Tools.getPropertyFile(c);
        String start = p.getProperty("start");
        String finish = p.getProperty("finish");
        String leaveLoading = p.getProperty("loadingLeave");
        String loadingSigF = p.getProperty("loadingSignF");
        String unloadSigF = p.getProperty("unloadingSignF");
        int deliveryC = 0, x = 0;
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        // Bounds are compared as integers, but the excluded status and the sign codes are matched
        // as exact text.
        Cursor row = db.rawQuery("SELECT status FROM data WHERE CAST(status AS INTEGER)>" + start + " AND CAST(status AS INTEGER)<" + finish + " AND status!='" + leaveLoading + "'", null);
        if (row.moveToFirst()) {
            do {
                if (row.getString(0).equals(loadingSigF) || row.getString(0).equals(unloadSigF)) {
                    deliveryC++;
                }
                x++;
            } while (row.moveToNext());
        }
        ToolsDataBase.closeAll(row, db);
        // deliveryC counts rows at a sign status and x counts all rows, so equality means none of
        // the selected rows is at another status.
        return (deliveryC == x);
    }

    /**
     * Handles the driver leaving geofences. Rows between start and loadingLeave move to
     * loadingLeave as departures from origin, and rows between loadingLeave and finish move to
     * finish as departures from destination; both get events, movements and grouped records.
     * Returns false when a destination row was processed or when the method stopped early.
     */
    public static boolean changeToNextTask(Context c, GeoPoint gPoint, List<String> idcValid, boolean updateDv) {
        // The speed-control service is stopped before any row is examined.
        Intent speedI = new Intent(c, SrvcSpeedCtrl.class);
        c.stopService(speedI);
        boolean finish = true;
        Properties p = Tools.getPropertyFile(c);
        int start = Integer.parseInt(p.getProperty("start")), finishLoadLeave = Integer.parseInt(p.getProperty("loadingLeave")),
                finishUnload = Integer.parseInt(p.getProperty("finish")), status, statusCode;
        String timeStamp = Tools.getTimeStampInMillis();
        // A leave time saved earlier under Info/Leave replaces the current time stamp, and the key
        // is deleted right away so it is used only once.
        long timeStampLeaving = Tools.getSharedLong(c, "Info", "Leave");
        if (timeStampLeaving > 0)
            timeStamp = timeStampLeaving + "";
        Tools.deleteSharedPreferencesField(c, "Info", "Leave");
        String driverId = ToolsDataBase.getField(c, "userId", tableNameUser, "id='1'"), orderInfo, idc, eventMsg;
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        JSONObject json = null, jsonLoad = null, jsonUnload = null, jsonTemp = null;
        // Every row with a status other than '0' is read, and the range test below picks the rows
        // that count as leaving.
        Cursor row = db.rawQuery("SELECT idc,orderInfo,status,id,locas FROM data WHERE status!='0'", null);
        if (row.moveToFirst()) {
            do {
                // Integer.parseInt is outside the try, so a non-numeric status is not caught here
                // and propagates to the caller.
                status = Integer.parseInt(row.getString(2));
                // && binds tighter than ||, so this is (start < s < loadingLeave) or (loadingLeave
                // < s < finish); rows exactly at start, loadingLeave or finish are skipped.
                if (status > start && status < finishLoadLeave || (status > finishLoadLeave && status < finishUnload)) {
                    try {
                        eventMsg = c.getResources().getString(R.string.leaving_geofence);
                        orderInfo = row.getString(1);
                        idc = row.getString(0);
                        statusCode = finishLoadLeave;
                        JSONObject jInfo = new JSONObject(orderInfo);
                        // time and km default to "0" and are copied onto the grouped origin record
                        // as tiempo and km.
                        String time = "0", km = "0";
                        if (jInfo.has("time"))
                            time = jInfo.getString("time");
                        if (jInfo.has("km")) {
                            km = jInfo.getString("km");
                        }
                        Log.e("ToolsDB", "Status: " + status + " < " + finishLoadLeave + " IsLeaving: " + updateDv);
                        if (status < finishLoadLeave) {
                            statusCode = finishLoadLeave;
                            eventMsg = Tools.getString(c, R.string.leaving_geofence) + " " + Tools.getOriginFacility(row.getString(1)) + " " + Tools.getString(c, R.string.distance_to_travel);
                            json = null;
                            List<String> imageUrl = new ArrayList<String>();
                            if (jsonLoad == null) {
                                jsonLoad = Tools.getBasicJSON(driverId, idc, timeStamp, "" + statusCode, eventMsg);
                                jsonLoad.getJSONArray("idcs").getJSONObject(0).put("tiempo", "" + time);
                                jsonLoad.getJSONArray("idcs").getJSONObject(0).put("km", "" + km);
                                if (idcValid != null && idcValid.contains(row.getString(0))) {
                                    jsonLoad.put("valid", "1");
                                } else
                                    jsonLoad.put("valid", "0");
                            } else {
                                jsonLoad.getJSONArray("idcs").getJSONObject(0).getJSONArray("idc").put(idc);
                            }
                            Tools.saveEvent(db, driverId, idc, statusCode + "", eventMsg, timeStamp);
                            JSONObject jsonMovements = Tools.getBasicJSON(driverId, idc, timeStamp, statusCode + "", eventMsg);
                            if (idcValid != null && idcValid.contains(row.getString(0))) {
                                jsonMovements.put("valid", "1");
                            } else
                                jsonMovements.put("valid", "0");

                            ToolsDataBase.updateMovements(db, row.getString(0), jsonMovements);
                        } else {
                            // Without updateDv the first destination row ends the call: both
                            // handles are closed and false is returned before any grouped record
                            // is stored or pending data is sent.
                            if (!updateDv) {
                                ToolsDataBase.closeAll(row, db);
                                return false;
                            }
                            statusCode = finishUnload;
                            eventMsg += " " + jInfo.getString("unloading");

                            finish = false;
                            // locas is taken as a JSON array through Tools.isJArray; a null or
                            // empty result becomes a new empty array.
                            JSONArray jArray = Tools.isJArray(row.getString(4));
                            if (jArray == null) {
                                jArray = new JSONArray();
                            } else if (jArray != null && jArray.length() < 1) {
                                jArray = new JSONArray();
                            }
                            // The positions record carries the JSON text of the first destination
                            // row's locas array as its message; later rows only append their idc.
                            if (jsonTemp == null) {
                                jsonTemp = Tools.getBasicJSON(driverId, idc, timeStamp, p.getProperty("positions"), jArray + "");
                            } else {
                                jsonTemp.getJSONArray("idcs").getJSONObject(0).getJSONArray("idc").put(idc);
                            }

                            if (jsonUnload == null) {
                                jsonUnload = Tools.getBasicJSON(driverId, idc, timeStamp, statusCode + "", eventMsg);
                                if (idcValid != null && idcValid.contains(row.getString(0))) {
                                    jsonUnload.put("valid", "1");
                                } else
                                    jsonUnload.put("valid", "0");
                            } else {
                                jsonUnload.getJSONArray("idcs").getJSONObject(0).getJSONArray("idc").put(idc);
                            }
                            // The positions record and then the unload record are added to the
                            // row's movements; updateMovements serializes each object at that
                            // moment, so the entry stored for one container shows the idc list as
                            // it stood when that container was processed.
                            Tools.saveEvent(db, driverId, idc, statusCode + "", eventMsg, timeStamp);

                            //Saving JSONArray Position To Movements.
                            ToolsDataBase.updateMovements(db, row.getString(0), jsonTemp);
                            ToolsDataBase.updateMovements(db, row.getString(0), jsonUnload);
                        }
                        // Besides the new status, distance becomes '99999', which isInGeofenceInt
                        // treats as outside the fence as long as Tools.geofence is below that
                        // value, so the next approach can register as an entry.
                        db.execSQL("UPDATE data SET status=? WHERE id=?", new Object[]{statusCode + "", row.getString(3)});
                        db.execSQL("UPDATE data SET distance='99999' WHERE id=?", new Object[]{row.getString(3)});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } while (row.moveToNext());
        }
        Log.e("ToolsDB", "Avout To SAVE JSONLOAD: " + jsonLoad);
        Log.e("ToolsDB", "Avout To SAVE JSONUNLOAD: " + jsonUnload);
        if (jsonLoad != null) {
            //Save Event Info & grouped backup
            Tools.backUp(db, "GROUP", "0", "15", "" + jsonLoad, timeStamp);
        }
        if (jsonUnload != null) {
            //Save Event Info & grouped backup
            Tools.backUp(c, "GROUP", "0", "15", "" + jsonUnload, timeStamp);
        }
        if (jsonTemp != null) {
            //Save Event Info & grouped backup
            Tools.backUp(c, "GROUP", "0", "15", "" + jsonTemp, timeStamp);
        }
        row.close();
        // Counts rows whose status is neither '0' nor '11', and calls checkStartService only when
        // more than one remains.
        row = db.rawQuery("SELECT id FROM data WHERE status!='0' AND status != '11';", null);
        if (row.getCount() > 1) {
            Tools.checkStartService(c);
        }
        ToolsDataBase.closeAll(row, db);
        // Pending data is sent after every completed call, whether or not any row changed.
        Tools.sendPedingData(c, false, null, gPoint, null, false);
        return finish;
    }

    /**
     * Writes the payload twice, each through its own connection from saveToDataBase: first an
     * events row (data, idc, timeStamp) and then a backup row. lVal is cleared and refilled
     * between the two inserts.
     */
    static void backUp(Context c, String idDriver, String idc, String statusCode, String jData, String timeStamp) {
        List<String> lVal = new ArrayList<String>();
        lVal.add(jData);
        lVal.add(idc);
        lVal.add(timeStamp);
        ToolsDataBase.saveToDataBase(c, tableNameEvents, tableFieldsEvent, lVal);
        lVal.clear();
        // Backup fields are matched by position to idDriver, idc, statusCode, message, timeStamp.
        // So the JSON payload goes into message.
        lVal.add(idDriver);
        lVal.add(idc);
        lVal.add(statusCode);
        lVal.add(jData);
        lVal.add(timeStamp);
        ToolsDataBase.saveToDataBase(c, tableNameBackup, tableFieldsBackup, lVal);
    }

    /**
     * True when any data row is at one of the six loading or unloading statuses, detected by
     * getField returning something other than "breakThis".
     */
    public static boolean isTaskInside(Context c) {
        Properties p = Tools.getPropertyFile(c);
        String loading = p.getProperty("loading"), loadingSignS = p.getProperty("loadingSignS"),
                loadingSignE = p.getProperty("loadingSignF"), unloading = p.getProperty("unloading"),
                unloadingSignS = p.getProperty("unloadingSignS"), unloadingSignE = p.getProperty("unloadingSignF");
        String resp = ToolsDataBase.getField(c, "status", "data", "(status='" + loading + "' OR status='" + loadingSignS + "' OR status='" + loadingSignE + "' OR status='" + unloading + "' OR status='" + unloadingSignS + "' OR status='" + unloadingSignE + "') ");
        boolean state = !resp.equals("breakThis");
        return state;
    }

    /**
     * taskId is appended as raw SQL after the closing parenthesis, so it must continue the WHERE
     * clause, for example "AND id='4'".
     */
    public static boolean isTaskInside(Context c, String taskId) {
        Properties p = Tools.getPropertyFile(c);
        String loading = p.getProperty("loading"),
                loadingSignS = p.getProperty("loadingSignS"),
                loadingSignE = p.getProperty("loadingSignF"),
                unloading = p.getProperty("unloading"),
                unloadingSignS = p.getProperty("unloadingSignS"),
                unloadingSignE = p.getProperty("unloadingSignF");
        String resp = ToolsDataBase.getField(c, "status", "data", "(status='" + loading + "' OR status='" + loadingSignS + "' OR status='" + loadingSignE + "' OR status='" + unloading + "' OR status='" + unloadingSignS + "' OR status='" + unloadingSignE + "') " + taskId);
        boolean state = !resp.equals("breakThis");
        return state;
    }

    /**
     * Returns the code of the last vehicleInfo entry. A missing row gives "breakThis", and
     * vehicleInfo that fails to parse comes back as its raw text.
     */
    public static String getTrailerUnhook(Context c, String taskId) {
        String trailer = ToolsDataBase.getField(c, "vehicleInfo", tNData, "id=" + DatabaseUtils.sqlEscapeString(taskId));
        try {
            //Getting Trailer To Unhook
            JSONArray jVehicleInfo = new JSONArray(trailer);
            // The last entry of the array is taken as the trailer being unhooked.
            trailer = jVehicleInfo.getJSONObject(jVehicleInfo.length() - 1).getString("code");
        } catch (Exception e) {
        }
        return trailer;
    }

    /**
     * True when any row is at loadingLeave and has not yet had its loadingType set to 'Send',
     * which hasArrived does on arrival.
     */
    public static boolean isContainerOnMove(Context c) {
        Properties p = Tools.getPropertyFile(c);
        boolean onMove = false;
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("SELECT status FROM data WHERE status='" + p.getProperty("loadingLeave") + "' AND loadingType!='Send'", null);
        if (row.getCount() > 0)
            onMove = true;
        ToolsDataBase.closeAll(row, db);
        return onMove;
    }

    /**
     * A null sq is replaced by a new connection, but closeAll closes sq in every case, so a caller
     * that passes its own connection cannot use it afterwards.
     */
    public static boolean isContainerOnMove(SQLiteDatabase sq, Context c) {
        if (sq == null)
            sq = ToolsDataBase.initalizeDB(c);
        Properties p = Tools.getPropertyFile(c);
        boolean onMove = false;
        Cursor row = sq.rawQuery("SELECT status FROM data WHERE status='" + p.getProperty("loadingLeave") + "' AND loadingType!='Send'", null);
        if (row.getCount() > 0)
            onMove = true;
        ToolsDataBase.closeAll(row, sq);
        return onMove;
    }

    /**
     * Returns the stored Info/Burn text followed by the idc of each row at loadingLeave not yet
     * 'Send', with the last character dropped. With nothing stored and rows B and C the text
     * builds as "B,C," and is trimmed to "B,C". The result is null only when nothing is stored and
     * no row matches.
     */
    public static String getBurnedContainerOnMove(Context c) {
        Properties p = Tools.getPropertyFile(c);
        String resp = Tools.getSharedStr(c, "Info", "Burn");
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("SELECT idc FROM data WHERE status='" + p.getProperty("loadingLeave") + "' AND loadingType!='Send'", null);
        if (row.moveToFirst()) {
            do {
                if (resp == null) {
                    resp = row.getString(0) + ",";
                } else {
                    resp += row.getString(0) + ",";
                }
            } while (row.moveToNext());
        }
        ToolsDataBase.closeAll(row, db);
        if (resp != null)
            resp = resp.substring(0, resp.length() - 1);
        return resp;
    }

    /**
     * True when any row is at start or loadingLeave, regardless of distance.
     */
    public static boolean isAContainerMoving(Context c) {
        Properties p = Tools.getPropertyFile(c);
        String destination = p.getProperty("loadingLeave");
        String origin = p.getProperty("start");
        boolean res = false;
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("SELECT id,status,orderTask FROM " + tNData + " WHERE " + ToolsDataBase.tFData[5] + "=? OR " + ToolsDataBase.tFData[5] + "=?", new String[]{origin, destination});
        if (row.getCount() > 0)
            res = true;
        ToolsDataBase.closeAll(row, db);
        return res;
    }

    /**
     * Adds the condition that the stored distance is below Tools.geofence, with the fence passed
     * as a bound parameter.
     */
    public static boolean isAContainerMovingAndInside(Context c) {
        Properties p = Tools.getPropertyFile(c);
        String destination = p.getProperty("loadingLeave");
        String origin = p.getProperty("start");
        boolean res = false;
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("SELECT id,status,orderTask FROM " + tNData + " WHERE (" + ToolsDataBase.tFData[5] + "=? OR " + ToolsDataBase.tFData[5] + "=?) AND CAST(" + ToolsDataBase.tFData[6] + " AS INTEGER)<?", new String[]{origin, destination, Tools.geofence + ""});
        if (row.getCount() > 0)
            res = true;
        ToolsDataBase.closeAll(row, db);
        return res;
    }

    /**
     * Status is cast to an integer and must lie between 1 and 10; moveToFirst already implies a
     * non-zero count.
     */
    public static boolean isTaskStarted(Context c) {
        boolean taskStarted = false;
        SQLiteDatabase db = ToolsDataBase.initDbRead(c);
        Cursor row = db.rawQuery("SELECT * FROM " + ToolsDataBase.tNData + " WHERE CAST(status AS INTEGER)>0 AND" +
                " CAST(status AS INTEGER)<11", null);
        if (row.moveToFirst()) {
            if (row.getCount() > 0) {
                taskStarted = true;
            }
        }
        ToolsDataBase.closeAll(row, db);
        return taskStarted;
    }

    /**
     * The Cursor argument is replaced by a new query, so nothing is returned through it and a
     * cursor passed in is not closed here; only the new cursor is closed and the connection is
     * left open.
     */
    public static boolean isTaskStarted(SQLiteDatabase db, Cursor row) {
        boolean taskStarted = false;
        row = db.rawQuery("SELECT * FROM " + ToolsDataBase.tNData + " WHERE CAST(status AS INTEGER)>0 AND" +
                " CAST(status AS INTEGER)<11", null);
        if (row.moveToFirst()) {
            if (row.getCount() > 0) {
                taskStarted = true;
            }
        }
        ToolsDataBase.closeAll(row, null);
        return taskStarted;
    }


    /**
     * Runs for rows at loadingLeave whose loadingType is not 'Send'. With speeding or isReducing
     * set, each row also gets a speed event. A row within Tools.geofence of its unloading point
     * gets arrival events and movements, plus average-speed and distance events unless its idc is
     * in the stored Burn list, and is then marked 'Send'. Returns whether any row arrived.
     */
    public synchronized static boolean hasArrived(Context c, GeoPoint gPoint, boolean speeding, boolean isReducing, float kSpeed) {
        String driverId = null, driverName = null;
        boolean arrive = false;
        Properties p = Tools.getPropertyFile(c);
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        float speedLimitMts = 0;
        String timeStamp = Tools.getTimeStampInMillis();
        String msg, strBurnIdc = Tools.getSharedStr(c, "Info", "Burn");
        // listIdcBurnClean gathers the Burn-listed idc values that arrived during this call, so
        // they can be dropped from the stored list afterwards.
        List<String> listBurnIdc = null, listIdcBurnClean = new ArrayList<String>();
        if (strBurnIdc != null) {
            listBurnIdc = Tools.getListIdcBurn(strBurnIdc);
        }
        JSONObject jsonArrive = null, jsonPromSpeed = null, jsonPromDist = null, jsonSpeeding = null;
        // Marking a row 'Send' below removes it from this query on later calls, so each container
        // is reported as arrived once.
        Cursor row = db.rawQuery("SELECT orderTask,idc,loadingType,orderInfo FROM " + tNData + " WHERE status=? AND loadingType!=?;", new String[]{p.getProperty("loadingLeave"), "Send"});
        Log.e("ToolsDb", "Has Arribe Row to Send Data " + row.getCount());
        if (row.moveToFirst()) {
            do {
                if (speeding || isReducing) {
                    speedLimitMts = Float.parseFloat(p.getProperty("speedLimitMts"));
                    // This returns from inside the cursor loop after closing the cursor and the
                    // database. It is only reached when speeding without reducing and kSpeed is
                    // below the limit.
                    if (kSpeed < speedLimitMts && !isReducing) {
                        ToolsDataBase.closeAll(row, db);
                        return false;
                    }
                    // The user row is read once and its id and name are kept for the rest of the
                    // loop.
                    if (driverId == null) {
                        Cursor r = db.rawQuery("SELECT userId,userName FROM user", null);
                        if (r.moveToFirst()) {
                            driverId = r.getString(0);
                            driverName = r.getString(1);
                        }
                        ToolsDataBase.closeAll(r, null);
                    }
                    msg = Tools.getStringResources(c, R.string.speed_exceed);
                    if (isReducing) {
                        msg = Tools.getStringResources(c, R.string.speed_reduce);
                    }
                    // String.format without a Locale uses the default locale, so the coordinate
                    // decimal separator follows the device settings.
                    String data = Tools.getStringResources(c, R.string.the_driver) + " " + driverName + " " + msg + " "
                            + Tools.convertSpeed(c, kSpeed) + " " + Tools.getStringResources(c, R.string.in_the)
                            + " " + String.format("%.6f", gPoint.getLatitude()) + "," +
                            String.format("%.6f", gPoint.getLongitude());
                    Log.e("ToolsDb", "**********************************\nSpeed: " + kSpeed + " speeding: " + speeding + " REduce: " + isReducing + "\nData: " + data);
                    //Sending Exceed speed Event
                    try {
                        if (jsonSpeeding == null) {
                            // The grouped speeding record's message starts with "*.*", which the
                            // per-row event saved below does not have.
                            jsonSpeeding = Tools.getBasicJSON(driverId, row.getString(1), timeStamp, p.getProperty("commentary"), "*.*" + data);
                        } else {
                            jsonSpeeding.getJSONArray("idcs").getJSONObject(0).getJSONArray("idc").put(row.getString(1));
                        }
                    } catch (Exception e) {

                    }
                    Tools.saveEvent(db, driverId, row.getString(1), p.getProperty("commentary"), data, timeStamp);
                }
                try {
                    JSONObject json = new JSONObject(row.getString(0));
                    // locationUnloadingType holds "lat,lng", and Location.distanceBetween writes
                    // the distance in metres into results[0].
                    String[] cd0 = json.getString("locationUnloadingType").split(",");
                    float[] results = new float[2];
                    Location.distanceBetween(gPoint.getLatitude(), gPoint.getLongitude(),
                            Double.parseDouble(cd0[0]), Double.parseDouble(cd0[1]), results);
                    // A row exactly at the fence distance still counts as arrived, because the
                    // test below uses <=.
                    float dist = results[0];
                    if (dist <= Tools.geofence) {
                        if (driverId == null) {
                            Cursor r = db.rawQuery("SELECT userId FROM user", null);
                            if (r.moveToFirst()) {
                                driverId = r.getString(0);
                            }
                            ToolsDataBase.closeAll(r, null);
                        }
                        arrive = true;
                        // loadingType holds the trip totals kept by updateSpeedTimes: summed
                        // Speed, fix Counter and summed Dist, all as strings.
                        JSONObject jsonTrip = new JSONObject(row.getString(2));
                        float speed = Float.parseFloat(jsonTrip.getString("Speed"));
                        int counter = Integer.parseInt(jsonTrip.getString("Counter"));
                        // The average is Speed divided by Counter, for example 120 over 3 gives 40
                        // before conversion; a positive Speed with a Counter of 0 gives Infinity,
                        // which the check below turns into 0.
                        String vel = Tools.convertSpeed(c, speed / counter);
                        // The summed distance is truncated to whole units before being reported.
                        int totalDist = (int) Float.parseFloat(jsonTrip.getString("Dist"));
                        restIsActive(c, db, driverId, row.getString(1), p);

                        // Any speed text containing infinity, in any letter case, is replaced by 0
                        // followed by the default speed unit text.
                        if (vel.toLowerCase().contains("infinity")) {
                            vel = 0 + " " + Tools.getDefaultSpeedTermination();
                        }

                        JSONObject jOrderInfo = new JSONObject(row.getString(3));
                        String dataArrive = Tools.getStringResources(c, R.string.arrive_geofence) + " " + jOrderInfo.getString("unloading");
                        //Saving Unloading Arrive event
                        Tools.saveEvent(db, driverId, row.getString(1), p.getProperty("arriveDest"), dataArrive, timeStamp);

                        //Adding Arrive To Destination Facility
                        JSONObject jsonMovements = Tools.getBasicJSON(driverId, row.getString(1), timeStamp, p.getProperty("arriveDest"), dataArrive);
                        ToolsDataBase.updateMovements(db, row.getString(1), jsonMovements);

                        if (jsonArrive == null) {
                            jsonArrive = Tools.getBasicJSON(driverId, row.getString(1), timeStamp, p.getProperty("arriveDest"), dataArrive);
                        } else {
                            jsonArrive.getJSONArray("idcs").getJSONObject(0).getJSONArray("idc").put(row.getString(1));
                        }

                        // Containers listed in Burn skip the average-speed and distance events and
                        // are only collected for removal from that list.
                        if (listBurnIdc != null && listBurnIdc.contains(row.getString(1))) {
                            Log.e("ToolsDb", "Adding Idc Containde In listIdcBurn: " + row.getString(1));
                            listIdcBurnClean.add(row.getString(1));
                        } else {
                            Log.e("ToolsDB", "ListIdcBurn: " + listBurnIdc + " IDC: " + row.getString(1) + " StrBurnIdc: " + strBurnIdc);
                            if (jsonPromSpeed == null) {
                                jsonPromSpeed = Tools.getBasicJSON(driverId, row.getString(1), timeStamp, p.getProperty("promSpeed"), vel);
                            } else {
                                jsonPromSpeed.getJSONArray("idcs").getJSONObject(0).getJSONArray("idc").put(row.getString(1));
                            }
                            if (jsonPromDist == null) {
                                jsonPromDist = Tools.getBasicJSON(driverId, row.getString(1), timeStamp, p.getProperty("promDist"), totalDist + "");
                            } else {
                                jsonPromDist.getJSONArray("idcs").getJSONObject(0).getJSONArray("idc").put(row.getString(1));
                            }
                            Tools.saveEvent(db, driverId, row.getString(1), p.getProperty("promSpeed"), Tools.getString(c, R.string.prom_speed) + " " + vel, timeStamp);
                            Tools.saveEvent(db, driverId, row.getString(1), p.getProperty("promDist"), Tools.getString(c, R.string.traveled_dist) + " " + Tools.parseDistance(totalDist + ""), timeStamp);

                            //Adding Average Speed & Distance To Movements
                            JSONObject jsonMovementsSP = Tools.getBasicJSON(driverId, row.getString(1), timeStamp, p.getProperty("promSpeed"), vel);
                            JSONObject jsonMovementsDist = Tools.getBasicJSON(driverId, row.getString(1), timeStamp, p.getProperty("promDist"), totalDist + "");
                            ToolsDataBase.updateMovements(db, row.getString(1), jsonMovementsSP);
                            ToolsDataBase.updateMovements(db, row.getString(1), jsonMovementsDist);
                        }
                        // Marking by idc updates every data row with that idc and overwrites the
                        // trip totals, which also removes those rows from saveSpeedTimes and
                        // isContainerOnMove.
                        db.execSQL("UPDATE data SET loadingType='Send' WHERE idc=?", new Object[]{row.getString(1)});
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (row.moveToNext());
        }

        // Rewrites the stored Burn list without the containers that arrived, for example "A,B"
        // with A arrived becomes "B"; once none are left the key is deleted.
        if (listBurnIdc != null && listBurnIdc.size() > 0) {
            String idcsBurned = "";
            for (String str : listBurnIdc) {
                if (!listIdcBurnClean.contains(str)) {
                    idcsBurned += str + ",";
                }
            }
            if (idcsBurned.length() < 1) {
                Tools.deleteSharedPreferencesField(c, "Info", "Burn");
            } else {
                idcsBurned = idcsBurned.substring(0, idcsBurned.length() - 1);
                Tools.saveShared(c, "Info", "Burn", idcsBurned);
            }
        }
        if (jsonSpeeding != null) {
            //Save Event Info & grouped backup
            Tools.backUp(db, "GROUP", "0", "15", "" + jsonSpeeding, timeStamp);
        }
        if (jsonArrive != null) {
            //Save Event Info & grouped backup
            Tools.backUp(db, "GROUP", "0", "15", "" + jsonArrive, timeStamp);
        }
        if (jsonPromSpeed != null) {
            Tools.backUp(c, "GROUP", "0", "15", "" + jsonPromSpeed, timeStamp);
        }
        if (jsonPromDist != null) {
            Tools.backUp(c, "GROUP", "0", "15", "" + jsonPromDist, timeStamp);
        }
        row.close();
        row = db.rawQuery("SELECT * FROM backup", null);
        int x = row.getCount();
        ToolsDataBase.closeAll(row, db);
        // && binds tighter than ||, so this reads (x > 0 and arrive) or speeding or isReducing; a
        // speed event triggers a send even with an empty backup.
        if (x > 0 && arrive || speeding || isReducing)
            Tools.sendPedingData(c, false, null, gPoint, null, false);
        return arrive;
    }

    /**
     * Adds one GPS speed sample and distance step to the trip totals of every row at loadingLeave
     * that has not yet arrived.
     */
    public static void saveSpeedTimes(Context c, float dist, float gPSSpeed) {
        Properties p = Tools.getPropertyFile(c);
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("SELECT orderTask,idc,loadingType FROM " + tNData + " WHERE status='" + p.getProperty("loadingLeave") + "' AND loadingType!='Send';", null);
        if (row.moveToFirst()) {
            do {
                ToolsDataBase.updateSpeedTimes(c, db, row.getString(2), gPSSpeed, dist, row.getString(1));
            } while (row.moveToNext());
        }
        ToolsDataBase.closeAll(row, db);
    }

    /**
     * Adds speed and dist to the stored totals and increments Counter; every matching idc row gets
     * the result.
     */
    private static void updateSpeedTimes(Context c, SQLiteDatabase db, String loadingTrips, float speed, float dist, String idc) {
        JSONObject json;
        String res = null;
        try {
            json = new JSONObject(loadingTrips);
            // For {"Speed":"10.0","Counter":"2","Dist":"300.0"} with speed 5 and dist 20, the
            // stored object becomes Speed "15.0", Counter "3", Dist "320.0".
            json.put("Dist", (Float.parseFloat(json.getString("Dist")) + dist) + "");
            float currentSpeed = Float.parseFloat(json.getString("Speed")) + speed;

            int x = Integer.parseInt(json.getString("Counter"));
            x++;
            json.put("Speed", currentSpeed + "");
            json.put("Counter", x + "");
            res = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Text that is not a trip object, such as the '[]' written by sendArrivals, or a
            // missing key starts a fresh total with Counter "1" from this single sample.
            try {
                json = new JSONObject();
                json.put("Speed", speed + "");
                json.put("Counter", "1");
                json.put("Dist", dist + "");
                res = json.toString();
            } catch (Exception eX) {
                eX.printStackTrace();
            }
        }
        // String.valueOf turns a null result into the text "null" if both attempts failed.
        db.execSQL("UPDATE " + tNData + " SET loadingType=? WHERE idc=?", new Object[]{String.valueOf(res), idc});
    }

    /**
     * Appends "lat,lng" to the JSON array in the named column of every row at start, loadingLeave
     * or startOut.
     */
    public static void addPosition(Context c, Location location, String field) {
        Properties p = Tools.getPropertyFile(c);
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("SELECT locas,id,locasGMap FROM data WHERE status=? OR status=? OR status=?;", new String[]{p.getProperty("start"), p.getProperty("loadingLeave"), p.getProperty("startOut")});
        if (row.moveToFirst()) {
            do {
                try {
                    JSONArray jArray = new JSONArray();
                    String strArray = row.getString(0);
                    // Only locasGMap reads its own column; any other field name reads the existing
                    // array from locas but writes it to the named column.
                    if (field.equals("locasGMap")) {
                        strArray = row.getString(2);
                    }
                    // A null value or one of length 0 or 1 is treated as an empty array; a value
                    // that fails to parse skips that row with a warning.
                    if (strArray != null && strArray.length() > 1) {
                        jArray = new JSONArray(strArray);
                    }
                    jArray.put(location.getLatitude() + "," + location.getLongitude());
                    db.execSQL("UPDATE data SET " + field + "=? WHERE id=?;", new Object[]{jArray + "", row.getString(1)});
                } catch (Exception e) {
                    Log.w("ToolsDatabase", "Error Saving Position: " + e.getMessage());
                }
            } while (row.moveToNext());
        }
        ToolsDataBase.closeAll(row, db);
    }

    /**
     * Same as the Location overload, with the point taken from an osmdroid GeoPoint.
     */
    public static void addPosition(Context c, GeoPoint gPoint, String field) {
        Properties p = Tools.getPropertyFile(c);
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("SELECT locas,id,locasGMap FROM data WHERE status=? OR status=? OR status=?;", new String[]{p.getProperty("start"), p.getProperty("loadingLeave"), p.getProperty("startOut")});
        if (row.moveToFirst()) {
            do {
                try {
                    JSONArray jArray = new JSONArray();
                    String strArray = row.getString(0);
                    if (field.equals("locasGMap")) {
                        strArray = row.getString(2);
                    }
                    if (strArray != null && strArray.length() > 1) {
                        jArray = new JSONArray(strArray);
                    }
                    jArray.put(gPoint.getLatitude() + "," + gPoint.getLongitude());
                    db.execSQL("UPDATE data SET " + field + "=? WHERE id=?;", new Object[]{jArray + "", row.getString(1)});
                } catch (Exception e) {
                    Log.w("ToolsDatabase", "Error Saving Position: " + e.getMessage());
                }
            } while (row.moveToNext());
        }
        ToolsDataBase.closeAll(row, db);
    }

    /**
     * For each data row at status '11', deletes its events rows and then every data row with that
     * idc; movements and backup rows are kept.
     */
    public static void removeWorkOrderData(Context c) {
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("SELECT idc FROM data WHERE status=?", new String[]{"11"});
        if (row.moveToFirst()) {
            do {
                db.execSQL("DELETE FROM events WHERE idc=?;", new Object[]{row.getString(0)});
                db.execSQL("DELETE FROM data WHERE idc=?;", new Object[]{row.getString(0)});
            } while (row.moveToNext());
        }
        ToolsDataBase.closeAll(row, db);
    }

    /**
     * Counts backup rows with message "F" whose idc still has a data row; an idc with several data
     * rows is counted once per joined row.
     */
    public static int getMissingRecord(Context c) {
        int rows = 0;
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("SELECT a.id FROM backup a INNER JOIN data b ON a.idc=b.idc WHERE message=?;", new String[]{"F"});
        rows = row.getCount();
        ToolsDataBase.closeAll(row, db);
        return rows;
    }

    /**
     * While a rest is recorded under Info/Rest, queues a backup row with the restFinish status and
     * the rest length as text; the stored value is not cleared here, so each call during that time
     * queues another row.
     */
    private static void restIsActive(Context c, SQLiteDatabase db, String driverId, String idc, Properties p) {
        long rest = Tools.getShared(c, "Info", "Rest");
        if (rest > 0) {
            List<String> lVal = new ArrayList<String>();
            lVal.add(driverId);
            lVal.add(idc);
            lVal.add(p.getProperty("restFinish"));
            lVal.add(Tools.convertMillisToTime(rest));
            lVal.add(Tools.getTimeStampInMillis());
            saveToDataBase(db, tableNameBackup, tableFieldsBackup, lVal);
            lVal.clear();
        }
    }

    /**
     * Reports arrival at origin for rows at start whose distance is inside the fence and whose
     * loadingType is not yet 'XxX'; it works on the caller's connection. The driver id defaults to
     * "0" when the user table is empty.
     */
    public synchronized static void checkArrivalSend(Context c, SQLiteDatabase db, Properties p) {
        if (p == null)
            p = Tools.getPropertyFile(c);
        String driverId = "0";
        Cursor row = db.rawQuery("SELECT userId FROM user", null);
        if (row.moveToFirst())
            driverId = row.getString(0);
        row.close();
        String origin = p.getProperty("start"), detination = p.getProperty("loadingLeave"),
                timeStamp = Tools.getTimeStampInMillis();
        JSONObject jsonGroup = null, json = null;
        // The status test selects only origin rows, so the loading name from orderInfo is what
        // gets appended to the arrival text.
        row = db.rawQuery("SELECT id,idc,status,orderTask,orderInfo FROM " + ToolsDataBase.tNData + " WHERE (status='" + origin + "') AND loadingType!='XxX' AND CAST(distance AS INTEGER)<'" + Tools.geofence + "';", null);
        if (row.moveToFirst()) {
            do {
                restIsActive(c, db, driverId, row.getString(1), p);
                List<String> lVal = new ArrayList<String>();
                String arriveTo = Tools.getStringResources(c, R.string.arrive_geofence);
                try {
                    JSONObject jInfo = new JSONObject(row.getString(4));
                    if (row.getString(2).equals(origin)) {
                        arriveTo += " " + jInfo.getString("loading");
                    } else if (row.getString(2).equals(detination)) {
                        arriveTo += " " + jInfo.getString("loading");
                    }
                } catch (Exception e) {

                }
                // An origin row whose orderTask has "Unhook" gets its own backup row at the
                // startOut status and no events row; all other rows share one grouped arriveOrigin
                // record and each gets an events row.
                if (ToolsDataBase.pickUpContainer(c, row.getString(3)) && row.getString(2).equals(origin)) {
                    json = Tools.getBasicJSON(driverId, row.getString(1), timeStamp, p.getProperty("startOut"), arriveTo);
                    // These values are positional against tableFieldsBackup, as in a grouped
                    // backup row: "GROUP" into idDriver, "0" into idc, "15" into statusCode, the
                    // JSON into message and the timeStamp.
                    lVal.add("GROUP");
                    lVal.add("0");
                    lVal.add("15");
                    lVal.add(json + "");
                    lVal.add(timeStamp);
                    ToolsDataBase.saveToDataBase(db, ToolsDataBase.tableNameBackup, ToolsDataBase.tableFieldsBackup, lVal);
                } else {
                    if (jsonGroup == null) {
                        jsonGroup = Tools.getBasicJSON(driverId, row.getString(1), timeStamp, p.getProperty("arriveOrigin"), arriveTo);
                    } else {
                        try {
                            jsonGroup.getJSONArray("idcs").getJSONObject(0).getJSONArray("idc").put(row.getString(1));
                        } catch (Exception e) {

                        }
                    }
                    lVal.add(arriveTo);
                    lVal.add(row.getString(1));
                    lVal.add(timeStamp);
                    ToolsDataBase.saveToDataBase(db, ToolsDataBase.tableNameEvents, ToolsDataBase.tableFieldsEvent, lVal);
                }
                // Setting loadingType to 'XxX' keeps the row out of this query on later calls, so
                // the arrival is recorded once; sendArrivals later resets that column to '[]'.
                db.execSQL("UPDATE " + ToolsDataBase.tNData + " SET loadingType='XxX' WHERE id=?", new Object[]{row.getString(0)});
                JSONObject jsonMovements = Tools.getBasicJSON(driverId, row.getString(1), timeStamp, p.getProperty("arriveOrigin"), arriveTo);
                updateMovements(db, row.getString(1), jsonMovements);
            } while (row.moveToNext());
        }
        Log.e("ToolsDb", "Driver Arrive To Origin: " + jsonGroup);
        if (jsonGroup != null) {
            //Save Event Info & grouped backup
            Tools.backUp(db, "GROUP", "0", "15", "" + jsonGroup, timeStamp);
        }
        // The database is shared with the caller, so only the cursor is closed here.
        ToolsDataBase.closeAll(row, null);
        Tools.startSendBackup(c, false, null);
    }

    /**
     * Decides for each row at start or loadingLeave whether the driver has just entered or left
     * its geofence. The check measures from the loading point at start and from the unloading
     * point otherwise, and compares against the last stored distance. Unhook containers at start
     * inside the fence move straight to loadingLeave as a pick-up. Returns the number of
     * containers counted as entering.
     */
    public synchronized static int isInGeofenceInt(Context c, GeoPoint gPoint, Messenger messg) {
        boolean inside = false, leaving = false;
        containersIn = 0;
        Properties p = Tools.getPropertyFile(c);
        String destination = p.getProperty("loadingLeave"),
                origin = p.getProperty("start"),
                driverId = "";
        JSONObject jsonHook = null;
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        String timeStamp = Tools.getTimeStampInMillis();
        Cursor row = db.rawQuery("SELECT userId FROM user", null);
        if (row.moveToFirst())
            driverId = row.getString(0);
        row.close();
        // Only active rows are read; the status chooses which point of orderTask the distance is
        // measured to.
        row = db.rawQuery("SELECT id,status,orderTask,idc,distance FROM " + ToolsDataBase.tNData + " WHERE status=? OR status=?", new String[]{origin, destination});
        if (row.moveToFirst()) {
            do {
                try {
                    JSONObject json = new JSONObject(row.getString(2));
                    String n = json.getString("locationUnloadingType");
                    String[] str = n.split(",");
                    if (row.getString(1).equals(origin)) {
                        n = json.getString("locationLoadingType");
                        str = n.split(",");
                    }
                    int dist = (int) Tools.calculateDistance(gPoint.getLatitude(), gPoint.getLongitude(), Double.parseDouble(str[0]), Double.parseDouble(str[1]));
                    boolean crossing = false;
                    Log.v("ToolsDB", "Dist: " + dist + " dist:" + row.getString(4) + " P_GPS: " + gPoint.getLatitude() + "," + gPoint.getLongitude() + " GEOFENCE: " + str[0] + "," + str[1]);
                    // With a fence of 200, for example, a stored 150 and a new 260 mark an exit,
                    // while a stored 99999 or an empty value with a new 150 marks an entry. A new
                    // distance exactly equal to the fence matches neither branch.
                    if (row.getString(4) != null && !row.getString(4).isEmpty() && Integer.parseInt(row.getString(4)) < Tools.geofence && dist > Tools.geofence) {
                        leaving = true;
                        crossing = true;
                        Log.e("ToolsDB", "Container: " + row.getString(3) + " Is In Geofence");
                    } else if (((row.getString(4) == null || row.getString(4).isEmpty()) && (dist < Tools.geofence)) || (
                            row.getString(4) != null && !row.getString(4).isEmpty() &&
                                    Integer.parseInt(row.getString(4)) > Tools.geofence && dist < Tools.geofence)) {  //Interior
                        inside = true;
                        crossing = true;
                        containersIn++;
                        Log.e("ToolsDB", "Container: " + row.getString(3) + " Is Leaving Geofence");
                    }
                    // The stored distance changes only on a crossing, so it holds the distance at
                    // the last entry or exit rather than the latest fix.
                    if (crossing)
                        db.execSQL("UPDATE data SET distance=? WHERE id=?", new Object[]{dist + "", row.getString(0)});

                    // The hook test uses <=, unlike the strict crossing tests, so a container
                    // exactly on the fence distance is still picked up.
                    if (ToolsDataBase.pickUpContainer(c, row.getString(2)) && (dist <= Tools.geofence)) {
                        if (row.getString(1).equals(p.getProperty("start"))) {
                            db.execSQL("UPDATE data SET status=?,distance='99999' WHERE id=?", new Object[]{p.getProperty("loadingLeave"), row.getString(0)});
                            if (jsonHook == null) {
                                jsonHook = Tools.getBasicJSON(driverId, row.getString(3), timeStamp, p.getProperty("hookOn"), c.getResources().getString(R.string.pick_container_outside));
                            } else {
                                try {
                                    jsonHook.getJSONArray("idcs").getJSONObject(0).getJSONArray("idc").put(row.getString(3));
                                } catch (Exception e) {

                                }
                            }
                            // The decrement applies to every picked-up row, including rows the
                            // crossing test above did not count.
                            containersIn--;
                        }
                    }
                } catch (Exception e) {
                    Log.w("TDB-iIGFence", "Error: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            } while (row.moveToNext());
        }

        // The pick-up is broadcast with the android.pick.container action before its grouped
        // record is queued.
        if (jsonHook != null) {
            //Broadcasting the container pick-up.
            Intent i = new Intent("android.pick.container");
            c.sendBroadcast(i);
            //Save Event Info & grouped backup
            Tools.backUp(db, "GROUP", "0", "15", "" + jsonHook, timeStamp);
        }

        // Any entry shows the notification and runs checkArrivalSend on the same open connection,
        // before the handles are closed.
        if (inside) {
            Log.e("ToolsDatabase", "Showing Notification Rows:" + row.getCount() + " inside: " + containersIn);
            Tools.showNotification(c, messg);
            ToolsDataBase.checkArrivalSend(c, db, p);
        }
        row.close();
        // Backup rows whose message is "Missing" receive the current "lat,lng,2" text.
        row = db.rawQuery("SELECT id FROM backup WHERE message=?", new String[]{"Missing"});
        if (row.moveToFirst()) {
            do {
                String loca = gPoint.getLatitude() + "," + gPoint.getLongitude() + "," + 2;
                db.execSQL("UPDATE backup SET message=? WHERE id=?;", new Object[]{loca, row.getString(0)});
            } while (row.moveToNext());
        }
        ToolsDataBase.closeAll(row, db);
        // The arrival notification is removed only after the database work is done.
        if (leaving) {
            Tools.removeNotificationArrive(c, messg);
        }
        return containersIn;
    }

    /**
     * Writes the current distance for every row at start or loadingLeave, with no crossing test
     * and no events, then shows the notification without a messenger.
     */
    public static void forceInGeofenceInt(Context c, GeoPoint gPoint) {
        Properties p = Tools.getPropertyFile(c);
        String destination = p.getProperty("loadingLeave"),
                origin = p.getProperty("start");
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("SELECT id,status,orderTask,idc,distance FROM " + ToolsDataBase.tNData + " WHERE status=? OR status=?", new String[]{origin, destination});
        if (row.moveToFirst()) {

            do {
                try {
                    JSONObject json = new JSONObject(row.getString(2));
                    String n = json.getString("locationUnloadingType");
                    String[] str = n.split(",");

                    if (row.getString(1).equals(origin)) {
                        n = json.getString("locationLoadingType");
                        str = n.split(",");
                    }

                    int dist = (int) Tools.calculateDistance(gPoint.getLatitude(), gPoint.getLongitude(), Double.parseDouble(str[0]), Double.parseDouble(str[1]));
                    // A row whose orderTask fails to parse keeps its old distance and only logs a
                    // warning.
                    db.execSQL("UPDATE " + ToolsDataBase.tNData + " SET distance=? WHERE id=?", new Object[]{dist + "", row.getString(0)});

                } catch (Exception e) {
                    Log.w("TDB-iIGFence", "Error: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
            while (row.moveToNext());
        }
        // The notification is shown even when no row matched.
        Tools.showNotification(c, null);
        ToolsDataBase.closeAll(row, db);
    }

    /**
     * Returns the id of the first row at start or loadingLeave, or null when there is none.
     */
    public static String getfirstActive(Context c) {
        String res = null;
        Properties p = Tools.getPropertyFile(c);
        String origin = p.getProperty("start"), destination = p.getProperty("loadingLeave");
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("SELECT id FROM " + tNData + " WHERE status=? OR status=?", new String[]{origin, destination});
        if (row.moveToFirst()) {
            res = row.getString(0);
        }
        ToolsDataBase.closeAll(row, db);
        return res;
    }

    /**
     * Closes the task whose id is stored under Info/Item. It sets that row to status '11', builds
     * one unhookOut record carrying the driver name and the last known position, and queues it for
     * sending.
     */
    public static void sendUnhook(Context c) {
        Location lastLoca = Tools.getLastKnowLocationX(c);
        String timeStamp = Tools.getTimeStampInMillis(), id = Tools.getSharedPreferencesEdit(c, "Info", "Item");
        Properties p = Tools.getPropertyFile(c);
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        String idc = "666", driverId = "666", driverName = null;
        Cursor row = db.rawQuery("SELECT userId,userName FROM " + tableNameUser, null);
        if (row.moveToFirst()) {
            driverId = row.getString(0);
            driverName = row.getString(1);
        }
        row.close();

        row = db.rawQuery("SELECT idc FROM data WHERE id=?", new String[]{id});
        if (row.moveToFirst()) {
            idc = row.getString(0);
        }
        // The status is set even when no row has that id, in which case idc keeps its literal
        // default.
        db.execSQL("UPDATE " + tNData + " SET status='11' WHERE id=?;", new Object[]{id});
        JSONObject json = Tools.getBasicJSON(driverId, idc, timeStamp, p.getProperty("unhookOut"), Tools.getString(c, R.string.the_driver) + " " + driverName + " " +
                Tools.getString(c, R.string.unhook_container));
        // When no last location is available, the failing put is swallowed and the record goes out
        // without lat and lng.
        try {
            json.put("lat", lastLoca.getLatitude());
            json.put("lng", lastLoca.getLongitude());
        } catch (Exception e) {

        }
        if (json != null) {
            //Save Event Info & grouped backup
            Tools.backUp(db, "GROUP", "0", "15", "" + json, timeStamp);
        }
        Log.e("ToolsDB", "JSON: " + json);
        ToolsDataBase.closeAll(row, db);
        Tools.startSendBackup(c, false, null);
    }

    /**
     * Queues one backup row at the currentLoca status for every container at start or
     * loadingLeave. message is expected to be a JSON object, and each row adds driverId, idc and
     * timeStamp to it.
     */
    public static boolean saveContainerPosition(Context c, String message) {
        boolean saved = false;
        Properties p = Tools.getPropertyFile(c);
        String destination = p.getProperty("loadingLeave"), origin = p.getProperty("start");
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        JSONObject json;
        String driverId = "", timeStamp = Tools.getTimeStampInMillis();
        Cursor row = db.rawQuery("SELECT userId FROM user", null);
        if (row.moveToFirst())
            driverId = row.getString(0);
        row.close();

        row = db.rawQuery("SELECT idc FROM " + tNData + " WHERE status=? OR status=?", new String[]{origin, destination});
        if (row.moveToFirst()) {
            do {
                try {
                    // message is replaced by the augmented JSON on each pass, so later rows parse
                    // and overwrite the previous idc; text that is not a JSON object is stored
                    // unchanged.
                    json = new JSONObject(message);
                    json.put("driverId", driverId);
                    json.put("idc", row.getString(0));
                    json.put("timeStamp", timeStamp);
                    message = json.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                List<String> lVal = new ArrayList<String>();
                lVal.add(driverId);
                lVal.add(row.getString(0));
                lVal.add(p.getProperty("currentLoca"));
                lVal.add(message);
                lVal.add(timeStamp);
                ContentValues values = new ContentValues();
                for (int x = 0; x < lVal.size(); x++) {
                    values.put(tableFieldsBackup[x], lVal.get(x));
                }
                db.insert(tableNameBackup, null, values);
                // saved becomes true once a row has been processed, without checking the insert
                // result.
                saved = true;
            } while (row.moveToNext());
        }
        ToolsDataBase.closeAll(row, db);
        return saved;
    }

    /**
     * Returns the containers validated by a scanned QR code among rows with start ≤ status ≤
     * finish whose distance is inside the fence. Rows before loadingLeave belong to the origin
     * side and the rest to the destination side.
     */
    public static List<String> isQrValid(Context c, String qrReader) {
        List<String> lIdcValid = new ArrayList<String>();
        Properties p = Tools.getPropertyFile(c);
        String origin = p.getProperty("start");
        int finished = Integer.parseInt(p.getProperty("loadingLeave"));
        boolean updateDvOri = false, updateDvDest = false;
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        List<String> listIdcOrigin = new ArrayList<String>(), listIdcDest = new ArrayList<String>();
        Cursor row = db.rawQuery("SELECT orderTask,status,idc FROM " + ToolsDataBase.tNData + " WHERE ( CAST(status AS INTEGER)>=? AND CAST(status AS INTEGER)<=?) AND CAST(distance AS INTEGER)<?", new String[]{origin, p.getProperty("finish"), "" + Tools.geofence});
        Log.e("ToolsDB", "ROW: " + row.getCount());
        if (row.moveToFirst()) {
            do {
                try {
                    JSONObject jsonOrder = new JSONObject(row.getString(0));
                    Log.e("ToolsDB", "status; " + row.getString(1) + " QRDest:" + jsonOrder.getString("qrdestination") + " QROri: " + jsonOrder.getString("qrorigin") + " QR:" + qrReader);
                    // One match validates its whole side: if two origin rows A and B are inside
                    // and the code equals A's qrorigin, both A and B are returned.
                    if (jsonOrder.getString("qrdestination").equals(qrReader) && (Integer.parseInt(row.getString(1)) >= finished)) {
                        updateDvDest = true;
                    } else if (jsonOrder.getString("qrorigin").equals(qrReader) && (Integer.parseInt(row.getString(1)) < finished)) {
                        updateDvOri = true;
                    }
                    if (Integer.parseInt(row.getString(1)) >= finished) {
                        listIdcDest.add(row.getString(2));
                    } else {
                        listIdcOrigin.add(row.getString(2));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (row.moveToNext());
        }
        // A row whose orderTask fails to parse is left out of both lists, so it cannot be
        // validated by another row's match.
        if (updateDvOri) {
            lIdcValid.addAll(listIdcOrigin);
        }
        if (updateDvDest) {
            lIdcValid.addAll(listIdcDest);
        }
        ToolsDataBase.closeAll(row, db);
        return lIdcValid;
    }

    public static void checkIdcToUnhookTempo(Context c, String id, boolean hook) {
        //Sends the unhook/hook comment for every container carrying the task's trailer
        Properties p = Tools.getPropertyFile(c);
        // The trailer is the last vehicleInfo code of the given task id, read through its own
        // connection before this one is opened.
        String driverId = "", start = p.getProperty("start"), finishL = p.getProperty("loadingLeave"),
                trailer = ToolsDataBase.getTrailerUnhook(c, id);
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("SELECT userId FROM user", null);
        String msg = null;
        JSONObject jsonMsg = null;
        String timeStamp = Tools.getTimeStampInMillis();
        if (row.moveToFirst()) {
            driverId = row.getString(0);
        }
        row.close();
        // Rows with a status of 1000 or more are temporarily unhooked rows, the multiplied form
        // set by unhookTempo. A hook call takes only them, to restore them; an unhook call takes
        // only the active rows at start or loadingLeave status.
        row = db.rawQuery("SELECT id,idc,vehicleInfo FROM " + tNData + " WHERE " + (hook ? "CAST(status AS INTEGER)>=1000" : "status=? OR status=?"), hook ? null : new String[]{start, finishL});
        Log.e("ToolsDatabase", "Row: " + row.getCount());
        if (row.moveToFirst()) {
            do {
                try {
                    JSONArray jVehicleInfo = new JSONArray(row.getString(2));
                    for (int x = 0; x < jVehicleInfo.length(); x++) {
                        JSONObject jsonVehicle = jVehicleInfo.getJSONObject(x);
                        // Every row whose vehicleInfo has an entry with the trailer code gets a
                        // commentary event, joins the grouped record and has its status scaled by
                        // unhookTempo; a code listed twice scales it twice.
                        if (jsonVehicle.getString("code").equals(trailer)) {
                            if (!hook)
                                msg = Tools.getString(c, R.string.container) + " " + trailer + " " + Tools.getString(c, R.string.unhook_tempo);
                            else
                                msg = Tools.getString(c, R.string.container) + " " + trailer + " " + Tools.getString(c, R.string.hook_tempo);

                            if (jsonMsg == null) {
                                jsonMsg = Tools.getBasicJSON(driverId, row.getString(1), timeStamp, p.getProperty("commentary"), msg);
                            } else {
                                try {
                                    jsonMsg.getJSONArray("idcs").getJSONObject(0).getJSONArray("idc").put(row.getString(1));
                                } catch (Exception e) {

                                }
                            }
                            Tools.saveEvent(db, driverId, row.getString(1), p.getProperty("commentary"), msg, timeStamp);
                            ToolsDataBase.unhookTempo(db, row.getString(0), hook);
                        }
                    }
                } catch (Exception e) {

                }
            } while (row.moveToNext());
        }
        if (jsonMsg != null) {
            //Save Event Info & grouped backup
            Tools.backUp(c, "GROUP", "0", "15", "" + jsonMsg, timeStamp);
        }
        ToolsDataBase.closeAll(row, db);
        Tools.startSendBackup(c, false, null);
    }

    /**
     * Unhooking multiplies the stored status by 1000 and hooking divides it by 1000 with integer
     * division, so 5 becomes 5000 and back to 5. A missing id leaves s at 0, and the update then
     * matches no row.
     */
    public static void unhookTempo(Context c, String id, boolean hook) {
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        int s = 0;
        Cursor row = db.rawQuery("SELECT status FROM data WHERE id=?", new String[]{id});
        // Calling moveToFirst again in the else branch only repositions the same cursor, so both
        // branches read the first row.
        if (row.moveToFirst() && !hook) {
            s = Integer.parseInt(row.getString(0)) * 1000;
        } else if (row.moveToFirst() && hook) {
            s = Integer.parseInt(row.getString(0)) / 1000;
        }
        db.execSQL("UPDATE data SET status=? WHERE id=?", new Object[]{s + "", id});
        ToolsDataBase.closeAll(row, db);
    }

    /**
     * Same scaling on the caller's connection; only the cursor is closed.
     */
    public static void unhookTempo(SQLiteDatabase db, String id, boolean hook) {
        int s = 0;
        Cursor row = db.rawQuery("SELECT status FROM data WHERE id=?", new String[]{id});
        if (row.moveToFirst() && !hook) {
            s = Integer.parseInt(row.getString(0)) * 1000;
        } else if (row.moveToFirst() && hook) {
            s = Integer.parseInt(row.getString(0)) / 1000;
        }
        ToolsDataBase.closeAll(row, null);
        // A scaled-up status above 999 also sets distance to 3000; hooking back leaves distance
        // unchanged.
        if (s > 999) {
            db.execSQL("UPDATE data SET status=?,distance=3000 WHERE id=?", new Object[]{s + "", id});
        } else
            db.execSQL("UPDATE data SET status=? WHERE id=?", new Object[]{s + "", id});
    }

    /**
     * Returns SQL with five placeholders that the caller binds in order: two half-open integer
     * status ranges [a, b) and [c, d), then the largest distance allowed.
     */
    public static String getQueryInsideGeo(String fields) {
        String query = "SELECT " + fields + " FROM " + tNData + " WHERE ( ((CAST(status AS INTEGER)>=? AND CAST(status AS INTEGER)<?) OR " +
                "(CAST(status AS INTEGER)>=? AND CAST(status AS INTEGER)<?) )) AND CAST(distance AS INTEGER)<=?";
        return query;
    }

    /**
     * Every data row with the idc gets the new "lat,lng" text in orderTask and its own friendly
     * event, so an idc with several rows produces several events.
     */
    public static void updateLocation(Context c, String idc, String location, boolean isOrigin) {
        String orderTask;
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("Select id,orderTask FROM " + tNData + " WHERE idc=?", new String[]{idc});
        if (row.moveToFirst()) {
            do {
                try {
                    orderTask = row.getString(1);
                    JSONObject jsonOrder = new JSONObject(orderTask);
                    // isOrigin chooses between the loading and the unloading location key.
                    jsonOrder.put(isOrigin ? "locationLoadingType" : "locationUnloadingType", location);
                    ToolsDataBase.updateRow(db, new String[]{"orderTask"}, new String[]{"" + jsonOrder}, ToolsDataBase.tNData, "id=?", new String[]{row.getString(0)});
                    String msg = Tools.getString(c, R.string.push_update_location_change);
                    // The event is written before the next row is read; a parse failure skips both
                    // the update and the event for that row.
                    ToolsDataBase.updateEvents(db, msg, idc);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (row.moveToNext());
        }
        ToolsDataBase.closeAll(row, db);
    }

    /**
     * Stores the new loading or unloading address in orderTask for every row with the idc and
     * records a friendly event with the address for each.
     */
    public static void updateAddress(Context c, String idc, String address, boolean isOrigin) {
        String orderTask;
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("Select id,orderTask FROM " + tNData + " WHERE idc=?", new String[]{idc});
        if (row.moveToFirst()) {
            do {
                try {
                    orderTask = row.getString(1);
                    JSONObject jsonOrder = new JSONObject(orderTask);
                    if (isOrigin) {
                        jsonOrder.put("loadingAddress", address);
                    } else {
                        jsonOrder.put("unloadingAddress", address);
                    }
                    ToolsDataBase.updateRow(db, new String[]{"orderTask"}, new String[]{"" + jsonOrder}, ToolsDataBase.tNData, "id=?", new String[]{row.getString(0)});
                    String msg;
                    if (isOrigin) {
                        msg = Tools.getString(c, R.string.push_update_address_load) + " " + address;
                    } else {
                        msg = Tools.getString(c, R.string.push_update_address_unload) + " " + address;
                    }
                    ToolsDataBase.updateEvents(db, msg, idc);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (row.moveToNext());
        }
        ToolsDataBase.closeAll(row, db);
    }

    /**
     * Stores the new pickup or delivery time in orderTask for every row with the idc, and records
     * a friendly event with the time formatted by Tools.getTimeFormat.
     */
    public static void updateTime(Context c, String idc, String time, boolean isOrigin) {
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("Select id,orderTask FROM " + tNData + " WHERE idc=?", new String[]{idc});
        if (row.moveToFirst()) {
            do {
                try {
                    JSONObject jsonOrder = new JSONObject(row.getString(1));
                    if (isOrigin) {
                        jsonOrder.put("pickupTime", time);
                    } else {
                        jsonOrder.put("deliveryTime", time);
                    }
                    ToolsDataBase.updateRow(db, new String[]{"orderTask"}, new String[]{"" + jsonOrder}, ToolsDataBase.tNData, "id=?", new String[]{row.getString(0)});
                    String msg;
                    if (isOrigin) {
                        msg = Tools.getString(c, R.string.push_update_time_origin_load) + " " + Tools.getTimeFormat(c, time);
                    } else {
                        msg = Tools.getString(c, R.string.push_update_time_origin_unload) + " " + Tools.getTimeFormat(c, time);
                    }
                    ToolsDataBase.updateEvents(db, msg, idc);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (row.moveToNext());
        }
        ToolsDataBase.closeAll(row, db);
    }

    /**
     * Writes an events row through tableFieldsEvent2, so frl is set alongside data, idc and
     * timeStamp.
     */
    private static void updateEvents(SQLiteDatabase db, String data, String idc) {
        List<String> list = new ArrayList<String>();
        list.add(data);
        list.add(idc);
        list.add(Tools.getTimeStampInMillis());
        list.add("1");//Friendly message flag
        ToolsDataBase.saveToDataBase(db, tableNameEvents, tableFieldsEvent2, list);

        try {
            // Any exception from refreshing the notifications view is swallowed, so the event
            // stays saved even when that view cannot be updated.
            FragmentNotifications.msgArriveUpdateLayout(data);
        } catch (Exception e) {

        }
    }

    /**
     * Uses the first row not at status '11'; at status "3" it takes the loading point, otherwise
     * the unloading point. It returns null on no row or a parse failure.
     */
    public static GeoPoint getPointFromDB(Context c) {
        GeoPoint gPoint = null;
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("Select orderTask,status FROM " + tNData + " WHERE status!=?", new String[]{"11"});
        if (row.moveToFirst()) {
            try {
                JSONObject json = new JSONObject(row.getString(0));
                String[] locations;
                // Status is compared as exact text, so "3" must match without padding.
                if (row.getString(1).equals("3")) {
                    locations = json.getString("locationLoadingType").split(",");
                } else {
                    locations = json.getString("locationUnloadingType").split(",");
                }
                gPoint = new GeoPoint(Double.parseDouble(locations[0]),Double.parseDouble(locations[1]));
            } catch (Exception e) {

            }
        }
        ToolsDataBase.closeAll(row, db);
        return gPoint;
    }

    public static int getMinimumDistanceToFacility(Context c) {
        int distance = 9999;
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("SELECT distance FROM " + tNData, null);
        return distance;
    }

    /**
     * Treats two distances as the same place when both are inside the fence or when they differ by
     * less than 50: 300 and 340 match, while 300 and 350 do not, because the bounds are strict.
     */
    public static boolean itsAtSameLocation(String dbDistance, float dv_Dist) {
        try {
            int distance = Integer.parseInt(dbDistance);
            int range = 50;
            // Both values must be at or below Tools.geofence for this shortcut; otherwise the
            // 50-unit window decides.
            if (distance <= Tools.geofence && dv_Dist <= Tools.geofence)
                return true;
            // A dbDistance that is not an integer lands in the catch and yields false.
            return (((distance - range) < dv_Dist) && ((distance + range) > dv_Dist));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Adds json to the movement history of idc on the caller's connection; the method is
     * synchronized with the other movement writers.
     */
    public synchronized static void saveJArrayToMovements(SQLiteDatabase db, JSONObject json, String idc, String statusCode) {
        Log.e("ToolsDB", "saveJArrayToMovements*******************");
        Cursor row = db.rawQuery("SELECT id,data FROM " + tNMovement + " WHERE idc=?;", new String[]{idc});
        if (row.moveToFirst()) {
            // Only a stored value that is not an array creates a new row, and that happens only if
            // a row already exists. When there is no row at all, nothing is saved.
            JSONArray jArray = Tools.isJArray(row.getString(1));
            if (jArray != null) {
                // When the stored value is an array, json is appended and every movements row with
                // that idc receives the new array text; extra is not changed on this path.
                jArray.put(json);
                db.execSQL("UPDATE " + tNMovement + " SET data=? WHERE idc=?;", new Object[]{jArray + "", idc});
            } else {
                //Stored data is not a JSONArray, a new one is saved
                List<String> lVals = new ArrayList<String>();
                JSONArray jArrayMovements = new JSONArray();
                try {
                    if (statusCode.equals("3")) {
                        jArrayMovements.put(0, json);
                    } else {
                        jArrayMovements.put(json);
                    }
                } catch (Exception e) {

                }
                lVals.add(idc);
                lVals.add("" + jArrayMovements);
                lVals.add(Tools.getTimeStampInMillis());
                lVals.add(Tools.getLastStatusCode(jArrayMovements));
                ToolsDataBase.saveToDataBase(db, tNMovement, tFMovement, lVals);
            }
        }
        ToolsDataBase.closeAll(row, null);
    }

    /**
     * Deletes movement rows whose timeStamp is at least 172800000 ms (48 hours) old and whose
     * extra is "11". A connection is opened only when none is passed, and only that one is closed.
     */
    public static void checkMovementsTimer(Context c, SQLiteDatabase db) {
        boolean isNullDb = false;
        if (db == null) {
            isNullDb = true;
            db = ToolsDataBase.initalizeDB(c);
        }
        try {
            Cursor r = db.rawQuery("SELECT timeStamp,extra FROM " + tNMovement, null);
            if (r.moveToFirst()) {
                do {
                    long lapsed = System.currentTimeMillis() - Long.parseLong(r.getString(0));
                    // A missing or non-numeric timeStamp, or a null extra, throws inside the try
                    // and ends the whole scan silently.
                    if (lapsed >= 172800000 && r.getString(1).equals("11")) {
                        ToolsDataBase.deleteRow(db, ToolsDataBase.tNMovement, ToolsDataBase.tFMovement[2], r.getString(0));
                    }
                    Log.e("ToolsDb", "Elapsed: " + lapsed);
                } while (r.moveToNext());
            }
            ToolsDataBase.closeAll(r, null);
            if (isNullDb) {
                ToolsDataBase.closeAll(null, db);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Closes the cursor, then ends the connection. Any exception from marking or ending a
     * transaction is swallowed, so those calls matter only when a transaction is open, and the
     * connection is always closed when given.
     */
    public static void closeAll(Cursor row, SQLiteDatabase db) {
        if (row != null)
            row.close();
        if (db != null) {
            // Marking success before ending means any open transaction is committed rather than
            // rolled back.
            try {
                db.setTransactionSuccessful();
            } catch (Exception e) {
            }
            try {
                db.endTransaction();
            } catch (Exception e) {
            }
            if (db != null)
                db.close();
        }
    }

    /**
     * Moves the loading or unloading point in the orderTask of the row whose id equals
     * strActiveIdc to the given GeoPoint, and shows a toast with the outcome.
     */
    public static void updateMarkerPosition(Context c, String strActiveIdc, String loading, GeoPoint geoPoint) {
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor r = db.rawQuery("SELECT id,orderTask FROM " + tNData + " WHERE id=?", new String[]{strActiveIdc});
        if (r.moveToFirst()) {
            try {
                JSONObject json = new JSONObject(r.getString(1));
                String location = "locationUnloadingType";
                // loading is compared without case against the localized loading string; any other
                // text updates the unloading point.
                if (loading.equalsIgnoreCase(Tools.getStringResources(c, R.string.loading))) {
                    location = "locationLoadingType";
                }
                json.put(location, geoPoint.getLatitude() + "," + geoPoint.getLongitude());
                ToolsDataBase.updateRow(db, new String[]{"orderTask"}, new String[]{"" + json}, ToolsDataBase.tNData, "id=?", new String[]{r.getString(0)});
                Tools.tos(c, "Location Has Been Updated");
            } catch (Exception e) {
                Tools.tos(c, "ERROR " + e.getMessage());
            }
        }
        ToolsDataBase.closeAll(r, db);
    }

    public static boolean isIdcGoingToSameLocation(SQLiteDatabase db, String idc) {
        return false;
    }

    /**
     * Adds json to the idc's movement array and stores its statusCode in extra; with no row yet, a
     * new row is created holding a one-element array.
     */
    public synchronized static void updateMovements(SQLiteDatabase db, String idc, JSONObject json) {
        Cursor row = db.rawQuery("SELECT id,data FROM " + tNMovement + " WHERE idc=?", new String[]{idc});
        if (row.moveToFirst()) {
            try {
                JSONArray jArrayMovements = new JSONArray(row.getString(1));
                // org.json put(index, value) replaces the element at that index, so a status "3"
                // entry overwrites the first entry instead of being appended; on an empty array it
                // becomes the only entry.
                if (json.getString("statusCode").equals("3")) {
                    jArrayMovements.put(0, json);
                } else
                    jArrayMovements.put(json);
                ToolsDataBase.updateRow(db, new String[]{tFMovement[1], tFMovement[3]}, new String[]{jArrayMovements + "", json.getString("statusCode")}, tNMovement, "id=?", new String[]{row.getString(0)});
            } catch (Exception e) {
                Log.e("ToolsDB", "Error: " + e.getMessage());
            }
        } else {
            // When json has no statusCode the new row still goes in, with an empty array and extra
            // "0".
            JSONArray jArrayMovements = new JSONArray();
            String statusCode = 0 + "";
            try {
                statusCode = json.getString("statusCode");
                jArrayMovements.put(json);
            } catch (Exception e) {
                Log.e("ToolsDB", "Error: " + e.getMessage());
            }
            List<String> list = new ArrayList<String>();
            list.add(idc);
            list.add("" + jArrayMovements);
            list.add(Tools.getTimeStampInMillis());
            list.add(statusCode);
            ToolsDataBase.saveToDataBase(db, tNMovement, tFMovement, list);
        }
        ToolsDataBase.closeAll(row, null);
    }

    /**
     * Builds one summary object per data row holding the loading name, the first vehicle's code,
     * idc, id and statusCode; rows that fail to parse are left out.
     */
    public static JSONArray getHashTrasp(SQLiteDatabase db) {
        String loading, code, strVehicleInfo, strOrderInfo;
        JSONArray jArray = new JSONArray();
        Cursor r = db.rawQuery("SELECT id,idc,vehicleInfo,orderInfo,status,locas FROM " + tNData, null);
        if (r.moveToFirst()) {
            do {
                try {
                    strVehicleInfo = r.getString(2);
                    strOrderInfo = r.getString(3);
                    JSONArray jArrayVehicle = new JSONArray(strVehicleInfo);
                    JSONObject jsonInfo = new JSONObject(strOrderInfo);
                    JSONObject jsonTemp = new JSONObject();
                    loading = jsonInfo.getString("loading");
                    code = jArrayVehicle.getJSONObject(0).getString("code");

                    jsonTemp.put("loading", loading);
                    jsonTemp.put("code", code);
                    jsonTemp.put("idc", r.getString(1));
                    jsonTemp.put("id", r.getString(0));
                    // Only rows at status "911" also carry statusX, taken from the locas column
                    // text.
                    if (r.getString(4).equals("911")) {
                        jsonTemp.put("statusX", r.getString(5));
                    }
                    jsonTemp.put("statusCode", r.getString(4));
                    jArray.put(jsonTemp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (r.moveToNext());
        }
        ToolsDataBase.closeAll(r, null);
        return jArray;
    }

    /**
     * Moves the first movements row of idcOld to idcNew by inserting a rewritten copy and deleting
     * the original, so the row receives a new id.
     */
    public static void updateIdcFromMovements(SQLiteDatabase db, String idcOld, String idcNew) {
        List<String> listValues = new ArrayList<String>();
        Cursor r = db.rawQuery("SELECT id,idc,data,timeStamp,extra FROM " + tNMovement + " WHERE idc=?", new String[]{idcOld});
        if (r.moveToFirst()) {
            try {
                JSONArray jArrayIdcTo = new JSONArray(r.getString(2));
                for (int x = 0; x < jArrayIdcTo.length(); x++) {
                    JSONArray jArrayIdc = jArrayIdcTo.getJSONObject(x).getJSONArray("idcs");
                    for (int z = 0; z < jArrayIdc.length(); z++) {
                        JSONObject jsonTemp = jArrayIdc.getJSONObject(z);
                        try {
                            // Each idcs entry's whole idc list becomes the single-element array
                            // [idcNew], replacing every idc it held, not only the old one.
                            jsonTemp.remove("idc");
                            JSONArray jArr = new JSONArray();
                            jArr.put(idcNew);
                            jsonTemp.put("idc", jArr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                String data = jArrayIdcTo + "";
                listValues.add(idcNew);
                listValues.add(data);
                listValues.add(r.getString(3));
                listValues.add(r.getString(4));
                // The copy keeps the original timeStamp and extra, so checkMovementsTimer treats
                // its age the same way.
                ToolsDataBase.saveToDataBase(db, ToolsDataBase.tNMovement, ToolsDataBase.tFMovement, listValues);
                ToolsDataBase.deleteRow(db, ToolsDataBase.tNMovement, "id", r.getString(0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ToolsDataBase.closeAll(r, null);
    }

    /**
     * Rows at status "911" keep a millisecond time stamp in the distance column; those older than
     * 7200000 ms (two hours) are removed from data along with their movements.
     */
    public static void checkTransfersTimer(Context c) {
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        Cursor row = db.rawQuery("SELECT id,distance,idc FROM " + tNData + " WHERE status=?", new String[]{"911"});
        if (row.moveToFirst()) {
            do {
                // A distance that is not a number throws here, outside any try, and stops the
                // method before the handles are closed.
                long ts = Long.parseLong(row.getString(1));
                ts = System.currentTimeMillis() - ts;
                Log.v("ToolsDb", "Lapsed " + ts);
                if (ts >= 7200000) {
                    ToolsDataBase.deleteRow(db, ToolsDataBase.tNData, "id", row.getString(0));
                    ToolsDataBase.deleteRow(db, ToolsDataBase.tNMovement, "idc", row.getString(2));
                }
            } while (row.moveToNext());
        }
        ToolsDataBase.closeAll(row, db);
    }

    /**
     * A null db is replaced by a new connection; when c is non-null closeAll also closes a
     * connection the caller passed in.
     */
    public static void removeIdcFromBackup(Context c, SQLiteDatabase db, String idc) {
        Log.e("ToolsDb", "removeIdcFromBackup");
        if (db == null)
            db = ToolsDataBase.initalizeDB(c);

        // The removal runs on whichever connection is active before the close decision below.
        removingIdc(db, idc);
        if (c != null)
            ToolsDataBase.closeAll(null, db);
    }

    /**
     * Removes one idc from the grouped records stored as JSON arrays in backup messages. A group
     * whose list empties while other groups remain is dropped; a record whose only group empties
     * is removed; a message left with no records deletes its backup row. Messages that do not
     * parse as a JSON array are left unchanged by the catch.
     */
    private synchronized static void removingIdc(SQLiteDatabase db, String idc) {
        Cursor row = db.rawQuery("SELECT id,message FROM " + tableNameBackup, null);
        JSONArray jArray;
        List<Integer> listRight = new ArrayList<Integer>();
        if (row.moveToFirst()) {
            do {
                int indexItem, finish;
                try {
                    jArray = new JSONArray(row.getString(1));
                    for (int x = 0; x < jArray.length(); x++) {
                        JSONObject json = jArray.getJSONObject(x);
                        JSONArray jsonA = json.getJSONArray("idcs");

                        for (int z = 0; z < jsonA.length(); z++) {
                            JSONObject jsonIde = jsonA.getJSONObject(z);
                            JSONArray jsonIdc = jsonIde.getJSONArray("idc");
                            // length + 10 marks "not found", because any found index is below
                            // length; the <= test then only lets found indices through.
                            indexItem = jsonIdc.length() + 10;
                            finish = jsonIdc.length();

                            for (int c = 0; c < finish; c++) {
                                String rootIdc = jsonIdc.getString(c);
                                if (rootIdc.equals(idc)) {
                                    indexItem = c;
                                    break;
                                }
                            }
                            // For idc lists ["A","B"] and target "A", index 0 is found and the
                            // list becomes ["B"].
                            if (indexItem <= finish) {
                                jsonIdc = Tools.removeJSONStr(jsonIdc, indexItem);
                                jsonIde.put("idc", jsonIdc);
                                if (jsonIdc.length() < 1 && (jsonA.length() > 1)) {
                                    // When a group's idc list becomes empty and other groups
                                    // exist, that group is removed.
                                    json.put("idcs", Tools.removeJSON(jsonA, z));
                                } else if (jsonIdc.length() < 1 && (jsonA.length() == 1)) {
                                    listRight.add(x);
                                }
                            }
                        }
                    }
                    // Emptied records are removed together after the scan, so their indices stay
                    // valid while the array is still being walked.
                    if (listRight != null && listRight.size() > 0) {
                        jArray = Tools.removeJSON(jArray, listRight);
                    }
                    listRight.clear();
                    // A message that still has records is written back as array text; otherwise
                    // the whole backup row is deleted by id.
                    if (jArray.length() > 0) {
                        db.execSQL("UPDATE " + tableNameBackup + " SET message=? WHERE id=?;", new Object[]{jArray + "", row.getString(0)});
                    } else {
                        ToolsDataBase.deleteRow(db, tableNameBackup, "id", row.getString(0));
                    }
                } catch (Exception e) {
                }
            } while (row.moveToNext());
        }
        ToolsDataBase.closeAll(row, null);
    }

    /**
     * Queues one commentary record naming every container with start ≤ status < finish, with the
     * device_turn_on text followed by extra, and then starts sending the backup.
     */
    public static void sendMovilTurnOn(Context c, String extra) {
        Properties p = Tools.getPropertyFile(c);
        String start = p.getProperty("start");
        String finish = p.getProperty("finish");
        String timeStamp = Tools.getTimeStampInMillis();
        String commentary = p.getProperty("commentary");
        String msg = Tools.getString(c, R.string.device_turn_on);
        msg += " " + extra;
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        String driverId = ToolsDataBase.getDriverId(db);
        // With no user row the connection is closed and nothing is queued or sent.
        if (driverId == null) {
            ToolsDataBase.closeAll(null, db);
        } else {
            JSONObject json = null;
            Cursor row = db.rawQuery("SELECT idc FROM " + tNData + " WHERE CAST(status AS INTEGER)>=? AND CAST(status AS INTEGER)<?", new String[]{start, finish});
            if (row.moveToFirst()) {
                do {
                    if (json == null) {
                        json = Tools.getBasicJSON(driverId, row.getString(0), timeStamp, commentary, msg);
                    } else {
                        try {
                            json.getJSONArray("idcs").getJSONObject(0).getJSONArray("idc").put(row.getString(0));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } while (row.moveToNext());
            }
            // Without active rows no record is queued, but startSendBackup is still called for
            // rows already pending.
            if (json != null) {
                Tools.backUp(db, "GROUP", "0", "15", "" + json, timeStamp);
            }
            ToolsDataBase.closeAll(row, db);
            Tools.startSendBackup(c, false, null);
        }
    }

    /**
     * Deletes backup rows with message "F" whose idc no longer has any data row; each lookup uses
     * its own cursor, closed before the next row.
     */
    public static void checkDistanceRecords(SQLiteDatabase db) {
        Cursor r = db.rawQuery("SELECT id,idc FROM " + tableNameBackup + " WHERE message=?;", new String[]{"F"});
        if (r.moveToFirst()) {
            do {
                Cursor r2 = db.rawQuery("SELECT id FROM " + tNData + " WHERE idc=?", new String[]{r.getString(1)});
                if (!r2.moveToFirst()) {
                    ToolsDataBase.deleteRow(db, tableNameBackup, "id", r.getString(0));
                }
                ToolsDataBase.closeAll(r2, null);
            } while (r.moveToNext());
        }
        ToolsDataBase.closeAll(r, null);
    }

    /**
     * Rebuilds the database while keeping its rows. It dumps every row of every table into JSON,
     * deletes the database file, reopens through initalizeDB and inserts the rows again without
     * their id column, so the rows receive new ids. Returns true when there were no tables or when
     * at least one insert succeeded.
     */
    public static boolean cleanDatabaseNewVersion(Activity activity) throws Exception {
        boolean isNade = false;
        List<String> listTables = new ArrayList<>();
        HashMap<String, JSONArray> data = new HashMap<>();
        SQLiteDatabase db = ToolsDataBase.initalizeDB(activity);
        Cursor row = db.rawQuery("SELECT name FROM sqlite_master WHERE type=?", new String[]{"table"});
        // With no tables there is nothing to keep, so the file is deleted and true is returned at
        // once.
        if (row.getCount() == 0) {
            Tools.deleteDatabase(activity);
            ToolsDataBase.closeAll(row, db);
            isNade = true;
        } else {
            if (row.moveToFirst()) {
                do {
                    listTables.add(row.getString(0));
                }
                while (row.moveToNext());
            }
            // listColumns collects column names from all tables together; it later filters
            // inserts, so a name from one table also passes for another table.
            List<String> listColumns = new ArrayList<>();
            for (String table : listTables) {
                row.close();
                row = db.rawQuery("SELECT * FROM " + table, null);
                if (row.moveToFirst()) {
                    JSONObject json;
                    JSONObject jsonTemp;
                    JSONArray jArray = new JSONArray();
                    do {
                        json = new JSONObject();
                        try {
                            for (int x = 0; x < row.getColumnCount(); x++) {
                                // Values that parse as JSON objects are stored as their JSON text
                                // and everything else as the plain string; tables with no rows
                                // never enter the map.
                                jsonTemp = Tools.isJson(row.getString(x));
                                String key = row.getColumnName(x);
                                if (jsonTemp != null) {
                                    json.put(key, jsonTemp + "");
                                } else {
                                    json.put(key, row.getString(x));
                                }
                                if (!listColumns.contains(key)) {
                                    listColumns.add(key);
                                }
                            }
                            jArray.put(json);
                        } catch (Exception e) {

                        }
                    } while (row.moveToNext());
                    data.put(table, jArray);
                }
            }

            // The dump is taken before the file is deleted, and a fresh connection is opened for
            // the inserts.
            Tools.deleteDatabase(activity);
            ToolsDataBase.closeAll(row, db);
            db = ToolsDataBase.initalizeDB(activity);
            Iterator<String> i = data.keySet().iterator();
            String table;
            JSONArray jArray;
            JSONObject json;
            while (i.hasNext()) {
                table = i.next();
                try {
                    jArray = data.get(table);
                    for (int x = 0; x < jArray.length(); x++) {
                        json = jArray.getJSONObject(x);
                        Iterator<String> iJson = json.keys();
                        ContentValues values = new ContentValues();
                        while (iJson.hasNext()) {
                            String key = iJson.next();
                            // id is left out so each table assigns new ids; the HashMap gives no
                            // fixed order in which the tables are filled.
                            if (!key.equals("id") && listColumns.contains(key)) {
                                try {
                                    JSONObject jsonValue = Tools.isJson(json.getString(key));
                                    if (jsonValue != null) {
                                        values.put(key, jsonValue + "");
                                    } else {
                                        values.put(key, json.getString(key) + "");
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        }
                        // insert returns -1 on failure, for example when a key belongs to another
                        // table, and that row is skipped while the rest continue.
                        if (db.insert(table, null, values) != -1) {
                            if (!isNade)
                                isNade = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ToolsDataBase.closeAll(row, db);
        }
        return isNade;
    }
}
