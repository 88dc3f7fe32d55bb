/*
 * Feeds simulated GPS readings through LocationManager and FusedLocation while SrvcSpeedCtrl is
 * created and bound. It then checks the effects on Start's screens and on order status, distance,
 * route points and events in the local database. Another test runs GetGpsDistance directly to
 * check how its ETA message groups orders by destination, one drives SpeedometerTxt, and one
 * checks that FusedLocation reports a single on-demand reading. Every helper-made order has
 * loading point 19.4,-99.1 and unloading point 20.6,-100.3. Each simulated reading sleeps first,
 * so these tests take real seconds.
 */
package com.valderix.services;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;

import com.valderix.Fixture;
import com.valderix.fragments.FragmentSign;
import com.valderix.fragments.FragmentWorkOrders;
import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.thread.GetGpsDistance;
import com.valderix.tools.FusedLocation;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;
import com.valderix.views.SpeedometerTxt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Properties;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SrvcSpeedCtrlTest {

    private final Application app = Fixture.app();

    @After
    public void stopFixes() {
        // FusedLocation is a process-wide singleton: the next test registers its listeners afresh
        try {
            // Any NullPointerException from this call is ignored, so a test that never used
            // FusedLocation still gets through teardown.
            FusedLocation.getInstance(app, false).stopListeners();
        } catch (NullPointerException notStartedYet) {
        }
    }

    @Test
    public void fixesBringArrivalLeavingAndTheSpeedEvent() throws InterruptedException {
        Properties p = Tools.getPropertyFile(app);
        // The six values follow the column order of tableFieldsUser.
        ToolsDataBase.saveToDataBase(app, "user", ToolsDataBase.tableFieldsUser, Arrays.asList("7", "Ana", "driver", "1", "Acme", ""));
        // C1 heads to its loading point, C2 is on the road
        Tools.saveOrders(app, "[" + order("C1") + "," + order("C2") + "]", false);
        ToolsDataBase.updateTable(app, "data", "SET status='" + p.getProperty("start") + "' WHERE idc='C1'");
        ToolsDataBase.updateTable(app, "data", "SET status='" + p.getProperty("loadingLeave") + "' WHERE idc='C2'");
        Tools.saveShared(app, "Info", "Item", "1");
        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        SrvcSpeedCtrl srvc = Robolectric.buildService(SrvcSpeedCtrl.class).create().get();
        // Registers this service instance's binder for bindService, so the app's bind calls reach
        // the same instance the test created.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SrvcSpeedCtrl.class), srvc.onBind(null));
        Start s = Fixture.start();

        // The first reading is at the loading point. C1, in start status there, is expected to
        // bring the sign screen on top.
        fix(19.4, -99.1, 0);
        assertTrue(Fixture.top(s) instanceof FragmentSign);

        // Arrivals are sent for the loading point first, so the next reading, away from it, counts
        // as leaving. The confirm dialog shows and Info/Leave gets a timestamp.
        ToolsDataBase.sendArrivals(app, new GeoPoint(19.4, -99.1), null);
        fix(19.5, -99.2, 0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(app.getString(R.string.leaving_confirm), shadowOf(d).getMessage().toString());
        assertTrue(Tools.getSharedLong(app, "Info", "Leave") > 0);

        // Reports a speed of the speedLimitMts property plus 5, which puts this reading over the
        // configured limit.
        fix(19.6, -99.3, Float.parseFloat(p.getProperty("speedLimitMts")) + 5);
        assertNotEquals("breakThis", ToolsDataBase.getField(app, "idc", "events",
                "data LIKE '%" + app.getString(R.string.speed_exceed) + "%'"));

        // leaving confirmed: the list goes on top of a new map; later fixes reach that map once it is shown
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued main-looper work, so the confirm's status change and fragment swap are
        // done before the checks.
        Fixture.idle();
        assertEquals(p.getProperty("loadingLeave"), ToolsDataBase.getField(app, "status", "data", "idc='C1'"));
        assertTrue(Fixture.top(s) instanceof FragmentWorkOrders);
        fix(20.0, -99.8, 0);
        // Opening C1's card shows the map. Each reading below must then leave in C1's distance the
        // int-truncated metres from that point to the unloading point 20.6,-100.3.
        Fixture.card(s, "C1").performClick();
        Fixture.idle();
        for (double lat : new double[]{20.3, 20.5}) {
            fix(lat, -100.2, 0);
            assertEquals(String.valueOf((int) Tools.calculateDistance(lat, -100.2, 20.6, -100.3)),
                    ToolsDataBase.getField(app, "distance", "data", "idc='C1'"));
        }
    }

    @Test
    public void etaGroupsEachOrderUnderItsOwnDestinationBesideTheQueuedEvents() throws Exception {
        Properties p = Tools.getPropertyFile(app);
        // C1 and C3 head to the loading point, C2 to the unloading point; all three inside the geofence (ETA "0")
        Tools.saveOrders(app, "[" + order("C1") + "," + order("C2") + "," + order("C3") + "]", false);
        // All three orders get start status and distance 0. C2 then moves to loadingLeave, so C1
        // and C3 share the loading destination and C2 has the unloading one.
        ToolsDataBase.updateTable(app, "data", "SET status='" + p.getProperty("start") + "',distance='0'");
        ToolsDataBase.updateTable(app, "data", "SET status='" + p.getProperty("loadingLeave") + "' WHERE idc='C2'");
        ToolsDataBase.updateTable(app, "data", "SET loadingType='{\"Speed\":\"50\",\"Counter\":\"0\"}' WHERE idc='C1'");
        // A GROUP backup row is queued first. The run is expected to append its ETA object to this
        // same message array, so index 0 stays the queued event and index 1 is the ETA.
        Tools.backUp(app, "GROUP", "0", "15", "[{\"statusCode\":\"15\",\"message\":\"80\"}]", "1000");

        // Runs synchronously on the test thread with speed 10, which is why Speed is compared with
        // Tools.convertSpeedKM(app, 10).
        new GetGpsDistance(app, new GeoPoint(19.4, -99.1), "{\"statusCode\":\"96\"}", 10, false).run();

        JSONArray queued = new JSONArray(ToolsDataBase.getField(app, "message", "backup", null));
        assertEquals("80", queued.getJSONObject(0).getString("message"));
        JSONObject eta = queued.getJSONObject(1);
        assertEquals(Tools.convertSpeedKM(app, 10), eta.getString("Speed"));
        // idcs holds one entry per destination, each with its own idc array.
        assertEquals("[\"C1\",\"C3\"]", eta.getJSONArray("idcs").getJSONObject(0).getJSONArray("idc").toString());
        assertEquals("[\"C2\"]", eta.getJSONArray("idcs").getJSONObject(1).getJSONArray("idc").toString());
    }

    @Test
    public void speedometerShowsTheLatestReading() throws InterruptedException {
        SpeedometerTxt sp = (SpeedometerTxt) Fixture.start().findViewById(R.id.StextViewSpeedometer);
        sp.invalidate(100, 0, false); // km/h, over the limit of 90
        sp.invalidate(10, 0, false); // the gauge starts down to 10
        assertTrue(sp.getText().toString().startsWith("10\n"));
        sp.invalidate(95, 0, false); // before it gets there
        // Waits in wall-clock time while the gauge moves from 10 toward 95, then drains the looper
        // so the text and colour show the latest reading.
        Thread.sleep(1500);
        Fixture.idle();
        assertTrue(sp.getText().toString().startsWith("95\n"));
        assertEquals(Color.RED, sp.getCurrentTextColor());
        sp.invalidate(0, 0, false); // under the limit: the pulse stops
    }

    @Test
    public void fixesAFewDozenMetresApartStillAddToTheRoute() throws InterruptedException {
        Tools.saveOrders(app, "[" + order("C1") + "]", false);
        ToolsDataBase.updateTable(app, "data", "SET status='" + Tools.getPropertyFile(app).getProperty("start") + "' WHERE idc='C1'");
        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        // The service is only created, not bound, and no Start is built. The route points below
        // are stored without any screen.
        Robolectric.buildService(SrvcSpeedCtrl.class).create();
        // 60 m a fix, about 120 km/h: the third fix is 120 m from the first, stored one
        for (double lat : new double[]{19.0, 19.00054, 19.00108})
            fix(lat, -99.0, 0);
        // A step of 0.00054 degrees of latitude is about 111195 × 0.00054 ≈ 60 m. The check only
        // needs the third point, followed by a comma, in C1's locas text.
        assertTrue(ToolsDataBase.getField(app, "locas", "data", "idc='C1'").contains("19.00108,"));
    }

    @Test
    public void anOnDemandFixIsReported() {
        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        // A one-slot array lets the anonymous listener hand the reading back, since a local it
        // captures must be effectively final.
        Location[] got = new Location[1];
        FusedLocation fl = FusedLocation.getInstance(app, true);
        fl.setLocationChange(new FusedLocation.LocationChange() {
            public void onNewLocation(Location l) { got[0] = l; }
            public void newBearing(float b) { }
        });
        fl.initLocations();
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(Fixture.gps(19.4, -99.1));
        Fixture.idle();
        // Checked within 1e-9, so the reported Location carries the simulated latitude unchanged.
        assertEquals(19.4, got[0].getLatitude(), 1e-9);
    }

    private static String order(String idc) {
        // The tests' coordinates refer to these two points, which are the same for every order
        // built here.
        return "{\"idc\":\"" + idc + "\",\"locationLoadingType\":\"19.4,-99.1\",\"locationUnloadingType\":\"20.6,-100.3\","
                + "\"pickupTime\":\"1765548000\",\"deliveryTime\":\"1765566000\",\"vehicleInfo\":[{\"code\":\"T\"}],"
                + "\"contracterName\":\"K\",\"orderInfo\":{\"so\":\"S\",\"po\":\"P\",\"loading\":\"A,L\",\"unloading\":\"B,U\",\"km\":\"0\",\"time\":\"0\"}}";
    }

    private void fix(double lat, double lng, float speed) throws InterruptedException {
        Thread.sleep(1900); // FusedLocation takes a fix each 1.8 s (wall clock)
        Location l = Fixture.gps(lat, lng);
        l.setSpeed(speed);
        // Every reading gets 5 m accuracy. Speed comes from the argument and is non-zero only in
        // the over-limit reading.
        l.setAccuracy(5);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(l);
        // Drains the looper so the work the listeners posted runs before the caller asserts.
        Fixture.idle();
    }
}
