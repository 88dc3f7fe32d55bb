package com.valderix.tools;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    @Test
    public void backUpQueuesAnEventAndABackupRow() {
        Tools.backUp(c, "D1", "17609", "3", "F", "1000");
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        assertEquals("F|17609|1000|null;", row(db, "SELECT data,idc,timeStamp,frl FROM events"));
        assertEquals("D1|17609|3|F|1000;", row(db, "SELECT idDriver,idc,statusCode,message,timeStamp FROM backup"));
        ToolsDataBase.closeAll(null, db);
    }

    @Test
    public void removingAnIdcDropsOnlyTheGroupItEmptied() {
        Tools.backUp(c, "D1", "GROUP", "15", "[{\"idcs\":[{\"idc\":[\"Q\",\"R\"]},{\"idc\":[\"A\"]}]}]", "1000");
        ToolsDataBase.removeIdcFromBackup(c, null, "A");
        SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
        assertEquals("[{\"idcs\":[{\"idc\":[\"Q\",\"R\"]}]}];", row(db, "SELECT message FROM backup"));
        ToolsDataBase.closeAll(null, db);
    }

    @Test
    public void numericTextIsStoredAsALong() {
        Tools.saveSharedPref(c, "Info", "LeavTime", "1700000000000");
        assertEquals(1700000000000L, Tools.getSharedLong(c, "Info", "LeavTime"));
    }
}
