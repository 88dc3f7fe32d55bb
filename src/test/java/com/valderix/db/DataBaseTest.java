package com.valderix.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DataBaseTest {

    @Test
    public void createsTheFiveTables() {
        SQLiteDatabase db = new DataBase(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Set<String> tables = new HashSet<>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{"table"});
        while (c.moveToNext()) tables.add(c.getString(0));
        c.close();
        tables.remove("android_metadata");
        tables.remove("sqlite_sequence");
        assertEquals(new HashSet<>(java.util.Arrays.asList("user", "data", "backup", "events", "movements")), tables);
        assertEquals(DataBase.version, db.getVersion());
    }
}
