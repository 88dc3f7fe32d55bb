/*
 * Robolectric tests of FbMsgService, the push message handler. Each message carries a code in
 * statusCode, a title and an optional subTitle, and is fed straight to onMessageReceived. Its
 * effect is then checked in the local database, the requests the test back end received, the log
 * or the map. push() builds the RemoteMessage and idles the looper, field() reads a column of an
 * order row, and got() searches received requests for a substring. The service is built after
 * login, so pushes act on the synced orders 50101 and 50102.
 */
package com.valderix.push;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.valderix.Fixture;
import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import backend.BackEnd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FbMsgServiceTest {

    private Start s;
    private FbMsgService srv;

    private void push(String code, String title, String subTitle) {
        Map<String, String> m = new HashMap<>();
        m.put("statusCode", code);
        m.put("title", title);
        // subTitle is left out of the map when null, for codes that carry only a title.
        if (subTitle != null) m.put("subTitle", subTitle);
        srv.onMessageReceived(new RemoteMessage(m));
        Fixture.idle();
    }

    private String field(String f, String idc) {
        return ToolsDataBase.getField(s, f, "data", "idc='" + idc + "'");
    }

    private boolean got(String op, String text) {
        // True when any received request of that operation contains the text.
        for (String r : BackEnd.received(op)) if (r.contains(text)) return true;
        return false;
    }

    @Test
    public void tokenIsSentAfterLogin() throws Exception {
        BackEnd.clearReceived();
        Fixture.login("juan", "camion1");
        Fixture.waitFor(() -> !BackEnd.received("token").isEmpty());
        JSONObject r = new JSONObject(BackEnd.received("token").get(0));
        assertEquals("1001", r.getString("userId"));
        // The token sent matches the one FirebaseInstanceId reports.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), r.getString("token"));
    }

    @Test
    public void eachPushReachesItsResult() throws Exception {
        s = Fixture.login("juan", "camion1");
        Properties p = Tools.getPropertyFile(s);
        srv = Robolectric.buildService(FbMsgService.class).create().get();
        BackEnd.clearReceived();

        // PUO carries a new order list as JSON in the title, and afterwards a row for P1 exists.
        push("PUO", "[{\"idc\":\"P1\",\"locationLoadingType\":\"19.4,-99.1\",\"locationUnloadingType\":\"20.6,-100.3\","
                + "\"pickupTime\":\"1765548000\",\"deliveryTime\":\"1765566000\",\"vehicleInfo\":[{\"code\":\"T\"}],"
                + "\"orderInfo\":{\"so\":\"S\",\"loading\":\"A\",\"unloading\":\"B\",\"km\":\"0\",\"time\":\"0\"}}]", null);
        assertNotEquals("breakThis", field("idc", "P1"));

        // Each entry holds the push code, its subTitle value, and the JSON fragment that must then
        // appear in 50101's orderTask.
        String[][] order = {{"PDUO", "1765550000", "\"pickupTime\":\"1765550000\""},
                {"PDUD", "1765570000", "\"deliveryTime\":\"1765570000\""},
                {"PCFO", "Calle Uno 1", "\"loadingAddress\":\"Calle Uno 1\""},
                {"PCFD", "Calle Dos 2", "\"unloadingAddress\":\"Calle Dos 2\""},
                {"PLCO", "20.1,-103.2", "\"locationLoadingType\":\"20.1,-103.2\""}};
        for (String[] c : order) {
            push(c[0], "50101", c[1]);
            assertTrue(c[0], field("orderTask", "50101").contains(c[2]));
        }
        // Each of the five updates stores one events row with frl 1, so the count equals
        // order.length.
        assertEquals(order.length + "", ToolsDataBase.getField(s, "COUNT(*)", "events", "idc='50101' AND frl='1'"));
        push("PLCD", "50101", "20.2,-103.3");
        // PLCD adds a sixth such row.
        assertEquals("6", ToolsDataBase.getField(s, "COUNT(*)", "events", "idc='50101' AND frl='1'"));
        assertTrue(field("orderTask", "50101").contains("\"locationUnloadingType\":\"20.2,-103.3\""));

        // A movements row with two entries, of status codes 3 and 4.
        ToolsDataBase.saveToDataBase(s, "movements", new String[]{"idc", "data"},
                Arrays.asList("50101", "[{\"statusCode\":\"3\",\"n\":\"a\"},{\"statusCode\":\"4\",\"n\":\"b\"}]"));
        // PUI with subTitle 4 resends only the code-4 entry, so b reaches the back end and a does
        // not.
        push("PUI", "50101", "4");
        Fixture.waitFor(() -> got("events", "\"n\":\"b\""));
        assertFalse(got("events", "\"n\":\"a\""));
        // PRID with no subTitle logs 50101's stored movements under the FbMsgSrvc tag, entry a
        // included.
        push("PRID", "50101", null);
        boolean logged = false;
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("FbMsgSrvc"))
            logged |= i.msg.startsWith("REQUESTING DATA OF 50101") && i.msg.contains("\"n\":\"a\"");
        assertTrue(logged);

        // A backup row with message x, which PDBR with its id then removes.
        ToolsDataBase.saveToDataBase(s, "backup", ToolsDataBase.tableFieldsBackup, Arrays.asList("1001", "50102", "3", "x", "1"));
        String id = ToolsDataBase.getField(s, "id", "backup", "message='x'");
        push("PDBR", id, null);
        assertEquals("breakThis", ToolsDataBase.getField(s, "id", "backup", "id='" + id + "'"));

        Location l = Fixture.gps(20.5, -103.1);
        // simulateLocation delivers a fix, so PUL uploads a currentLocation event with lat 20.5.
        shadowOf((LocationManager) s.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        push("PUL", null, null);
        Fixture.waitFor(() -> got("events", "\"statusCode\":\"" + p.getProperty("currentLocation") + "\""));
        assertTrue(got("events", "\"lat\":\"20.5\""));

        // PUA with title 9.9 makes a request to the update operation ending in 9.9.apk.
        push("PUA", "9.9", null);
        Fixture.waitFor(() -> !BackEnd.received("update").isEmpty());
        assertTrue(BackEnd.received("update").get(0).endsWith("9.9.apk"));

        ToolsDataBase.updateTable(s, "data", "SET status='" + p.getProperty("loading") + "' WHERE idc='50101'");
        // PDO on an order at the loading status sets status 911 and keeps the previous status in
        // locas.
        push("PDO", "50101", null);
        assertEquals("911", field("status", "50101"));
        assertEquals(p.getProperty("loading"), field("locas", "50101"));
        // PDO on 50102 removes its row.
        push("PDO", "50102", null);
        assertEquals("breakThis", field("idc", "50102"));
    }

    @Test
    public void pushedDestinationLocationMovesTheDestinationMarker() {
        s = Fixture.login("juan", "camion1");
        View card = Fixture.card(s, "50101");
        // At status 3, the card tap opens the map with the order's markers.
        ToolsDataBase.updateTable(s, "data", "SET status='3' WHERE idc='50101'");
        card.performClick();
        Fixture.idle();
        srv = Robolectric.buildService(FbMsgService.class).create().get();
        push("PLCD", "50101", "20.2,-103.3");
        List<String> markers = new ArrayList<>();
        for (Overlay o : ((MapView) s.findViewById(R.id.Amap)).getOverlays())
            if (o instanceof Marker) markers.add(((Marker) o).getPosition().toDoubleString());
        assertTrue(markers.toString(), markers.contains("20.6767,-103.3475,0.0") && markers.contains("20.2,-103.3,0.0"));
    }
}
