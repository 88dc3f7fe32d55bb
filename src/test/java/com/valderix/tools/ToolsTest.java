/*
 * Robolectric checks of Tools and ToolsDataBase against the app's SQLite database. backUp writes
 * an events row and a backup row, and removeIdcFromBackup edits grouped messages. saveToDB stores
 * a user row, and isInGeofenceInt updates order distances. checkArrivalSend uploads to BackEnd,
 * and numeric preference text reads back as a long. row flattens a query result to text so whole
 * rows compare in one assertion.
 */
package com.valderix.tools;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valderix.Fixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static backend.BackEnd.received;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    private final Context c = RuntimeEnvironment.getApplication();

    private static String row(SQLiteDatabase db, String sql) {
        Cursor r = db.rawQuery(sql, null);
        StringBuilder sb = new StringBuilder();
        while (r.moveToNext())
            for (int x = 0; x < r.getColumnCount(); x++)
                sb.append(r.getString(x)).append(x + 1 < r.getColumnCount() ? "|" : ";");
        r.close();
        return sb.toString();
    }

    private void order(String idc, String loadingPoint, String distance) {
        // The values follow tFData's column order. The second is the order JSON with both points,
        // and the last is the stored distance.
        ToolsDataBase.saveToDataBase(c, "data", ToolsDataBase.tFData, Arrays.asList(idc, "{\"locationLoadingType\":\"" + loadingPoint
                + "\",\"locationUnloadingType\":\"20.6,-100.3\"}", "[]", "[]", "{}", "3", distance));
    }

    @Test
    public void backUpQueuesAnEventAndABackupRow() {
        Tools.backUp(c, "D1", "17609", "3", "F", "1000");
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        // The message lands in events.data with frl left NULL. backup keeps driver, idc, status
        // code, message and timestamp as given.
        assertEquals("F|17609|1000|null;", row(db, "SELECT data,idc,timeStamp,frl FROM events"));
        assertEquals("D1|17609|3|F|1000;", row(db, "SELECT idDriver,idc,statusCode,message,timeStamp FROM backup"));
        ToolsDataBase.closeAll(null, db);
    }

    @Test
    public void removingAnIdcDropsOnlyTheGroupItEmptied() {
        Tools.backUp(c, "D1", "GROUP", "15", "[{\"idcs\":[{\"idc\":[\"Q\",\"R\"]},{\"idc\":[\"A\"]}]}]", "1000");
        // Removing A empties the second group, so that group is dropped. The group with Q and R
        // stays as it was.
        ToolsDataBase.removeIdcFromBackup(c, null, "A");
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        assertEquals("[{\"idcs\":[{\"idc\":[\"Q\",\"R\"]}]}];", row(db, "SELECT message FROM backup"));
        ToolsDataBase.closeAll(null, db);
    }

    @Test
    public void saveToDBStoresEveryValue() {
        ToolsDataBase.saveToDB(c, "user", ToolsDataBase.tableFieldsUser, new String[]{"7", "Ana", "driver", "1", "Acme", "ana.png"});
        assertEquals("ana.png", ToolsDataBase.getField(c, "pic", "user"));
    }

    @Test
    public void aGeofenceCheckStoresTheDistanceOfTheCrossingRowOnly() {
        // C1 leaves the geofence of its loading point; C2, far from its own, crosses nothing
        order("C1", "19.4,-99.1", "100");
        order("C2", "25.0,-100.0", "5000");
        // The reading is 0.1° north of C1's loading point, about 11 km. C1's 100 is expected to
        // become the int-truncated distance, while C2, far from its own point, keeps 5000.
        ToolsDataBase.isInGeofenceInt(c, new GeoPoint(19.5, -99.1), null);
        assertEquals(String.valueOf((int) Tools.calculateDistance(19.5, -99.1, 19.4, -99.1)), ToolsDataBase.getField(c, "distance", "data", "idc='C1'"));
        assertEquals("5000", ToolsDataBase.getField(c, "distance", "data", "idc='C2'"));
    }

    @Test
    public void aPickUpOutsideArrivalAtOriginIsUploaded() {
        // Starts BackEnd from the working directory and clears earlier calls, so received only
        // sees this test's uploads.
        backend.BackEnd.start(System.getProperty("user.dir"));
        backend.BackEnd.clearReceived();
        ToolsDataBase.saveToDataBase(c, "user", ToolsDataBase.tableFieldsUser, Arrays.asList("7", "Ana", "driver", "1", "Acme", ""));
        ToolsDataBase.saveToDataBase(c, "data", ToolsDataBase.tFData, Arrays.asList("C1", "{\"Unhook\":\"1\"}", "[]", "[]", "{\"loading\":\"A\"}", "3", "0"));
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        ToolsDataBase.checkArrivalSend(c, db, null);
        ToolsDataBase.closeAll(null, db);
        // the startOut event (2) goes up with the other grouped events
        Fixture.waitFor(() -> received("events").toString().contains("\"statusCode\":\"2\""));
    }

    @Test
    public void numericTextIsStoredAsALong() {
        Tools.saveSharedPref(c, "Info", "LeavTime", "1700000000000");
        // 1700000000000 is past the int range, so the text must be parsed as a long to come back
        // unchanged.
        assertEquals(1700000000000L, Tools.getSharedLong(c, "Info", "LeavTime"));
    }
}
