/*
 * Opens Orbit.db at schema version 7. On first creation it builds the user, data, backup, events
 * and movements tables, each with an autoincrement id and text columns.
 */
package com.valderix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBase extends SQLiteOpenHelper{

    public static String dataBaseName = "Orbit.db";
    public static int version = 7;
    public static String
            table1 = "CREATE TABLE user(id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, userName TEXT, userType TEXT,  userCelphone TEXT, companyName TEXT, pic TEXT)";
    private static final String
            data = "CREATE TABLE data(id INTEGER PRIMARY KEY AUTOINCREMENT, idc TEXT, orderTask TEXT, loadingType TEXT, vehicleInfo TEXT, orderInfo TEXT, status TEXT, distance TEXT, locas TEXT, locasGMap TEXT)",
            table8 = "CREATE TABLE backup(id INTEGER PRIMARY KEY AUTOINCREMENT, idDriver TEXT, idc TEXT, statusCode TEXT, message TEXT, timeStamp TEXT)",
            table9 = "CREATE TABLE events(id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT, idc TEXT, timeStamp TEXT, frl TEXT)",
            table2 = "CREATE TABLE movements(id INTEGER PRIMARY KEY AUTOINCREMENT, idc TEXT, data TEXT, timeStamp TEXT, extra TEXT);";


    public DataBase(Context context) {
        super(context, dataBaseName, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(table1);
        db.execSQL(data);
        db.execSQL(table8);
        db.execSQL(table9);
        db.execSQL(table2);
    }

    /**
     * Upgrading runs nothing, so a database created under an older version keeps its tables as
     * they were; only a fresh install runs onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * The inherited onDowngrade throws, so opening a file with a higher version than 7 fails.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDowngrade(db, oldVersion, newVersion);
    }
}
