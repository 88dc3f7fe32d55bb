package com.valderix.tools;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
    public void preferenceDefaultsAndLeaveTime() {
        assertEquals("denied", Tools.getSharedPreferencesEdit(c, "Info", "Item"));
        Tools.saveSharedPreferences(c, "Info", "Item", "4");
        assertEquals("4", Tools.getSharedPreferencesEdit(c, "Info", "Item"));
        assertEquals(0, Tools.getSharedLong(c, "Info", "LeavTime"));
        Tools.saveSharedPref(c, "Info", "LeavTime", "1700000000000");
        assertEquals(1700000000000L, Tools.getSharedLong(c, "Info", "LeavTime"));
    }

    @Test
    public void requestAndResponseJson() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", "D1");
        params.put(null, "x");
        JSONObject req = Tools.getJsonFormatRequest(params);
        assertEquals("D1", req.getJSONArray("data").getJSONObject(0).getString("id"));

        String resp = "{\"response\":\"ok\",\"data\":[{\"idc\":\"1\"}]}";
        assertEquals("ok", Tools.getResponsePayLoad(resp, "response"));
        assertEquals("1", new JSONArray(Tools.getResponsePayLoad(resp, "data")).getJSONObject(0).getString("idc"));
        assertNull(Tools.getResponsePayLoad(resp, "extra"));
        assertNull(Tools.getResponsePayLoad("NOU", "data"));
        assertNull(Tools.getResponsePayLoad(null, "data"));

        JSONObject ev = Tools.getBasicJSON("D1", "17609", "1000", "3", "F");
        assertEquals("3", ev.getString("statusCode"));
        ev.getJSONArray("idcs").getJSONObject(0).getJSONArray("idc").put("17610");
        assertEquals("[\"17609\",\"17610\"]", ev.getJSONArray("idcs").getJSONObject(0).getJSONArray("idc").toString());
    }
}
