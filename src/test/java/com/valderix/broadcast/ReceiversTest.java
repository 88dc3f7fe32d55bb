/*
 * Robolectric tests that send the app system and watchdog broadcasts, then check what reaches the
 * test back-end (backend.BackEnd), what is stored and which services or activities start or stop.
 * Before each test, a driver with id 1001 and order C1 in the start status are saved. The
 * back-end's received log is then emptied, so assertions see only the test's own traffic. After
 * each test, settle() polls every thread until none runs app code for three rounds in a row.
 */
package com.valderix.broadcast;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.valderix.Fixture;
import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.services.SrvcSpeedCtrl;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static backend.BackEnd.clearReceived;
import static backend.BackEnd.received;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = Fixture.app();

    @Before
    public void driverWithAStartedOrder() {
        backend.BackEnd.start(System.getProperty("user.dir"));
        ToolsDataBase.saveToDataBase(app, "user", ToolsDataBase.tableFieldsUser, Arrays.asList("1001", "Juan", "driver", "1", "Acme", ""));
        Tools.saveOrders(app, "{\"idc\":\"C1\",\"locationLoadingType\":\"19.4,-99.1\",\"locationUnloadingType\":\"20.6,-100.3\","
                + "\"vehicleInfo\":[{\"code\":\"T\"}],\"orderInfo\":{\"so\":\"S\",\"loading\":\"A\",\"unloading\":\"B\"}}", false);
        // No WHERE clause: every row of data gets the status the property file names start, here
        // the one order C1.
        ToolsDataBase.updateTable(app, "data", "SET status='" + Tools.getPropertyFile(app).getProperty("start") + "'");
        clearReceived();
    }

    @Test
    public void bootDuringATaskReportsTheDeviceTurnedOnAndStartsTracking() {
        Tools.saveShared(app, "Info", "LastProcess", System.currentTimeMillis() - 3600000L);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Fixture.waitFor(() -> received("events").toString().contains(app.getString(R.string.device_turn_on)));
        // The boot must also start the speed service, seen as the next entry in the shadow
        // application's started-service queue.
        assertEquals(SrvcSpeedCtrl.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void connectivityChangeSendsPendingData() {
        String ts = Tools.getTimeStampInMillis();
        Tools.backUp(app, "GROUP", "0", "15", "" + Tools.getBasicJSON("1001", "C1", ts, "1", "pendiente"), ts);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Both must hold at once: the pending event reached the back-end, and its backup row was
        // removed, leaving the backup count at 0.
        Fixture.waitFor(() -> received("events").toString().contains("pendiente") && ToolsDataBase.getCountBackup(app) == 0);
    }

    /** Without a fix each order is measured from the place saved for it: C2's is its loading point, so 0 m.
     *  C3 shares C2's place and loading point, and joins C2's entry alone, not C4's of the same 0 km. */
    @Test
    public void connectivityChangeWithoutAFixMeasuresEachOrderFromItsSavedPlace() {
        // C2 and C3 load at the same point, 19.4,-99.1, which is also where Idcs places them; C4
        // loads at 21.0,-101.0 and is placed there too.
        Tools.saveOrders(app, "[" + order("C2", "19.4,-99.1") + "," + order("C4", "21.0,-101.0") + "," + order("C3", "19.4,-99.1") + "]", false);
        Tools.saveShared(app, "Info", "Idcs", "{\"C1\":\"19.0,-99.0\",\"C2\":\"19.4,-99.1\",\"C3\":\"19.4,-99.1\",\"C4\":\"21.0,-101.0\"}");
        String ts = Tools.getTimeStampInMillis(), start = Tools.getPropertyFile(app).getProperty("start");
        // One F row per order in the start status, C1 first; C1's saved place, 19.0,-99.0, differs
        // from its loading point, 19.4,-99.1.
        for (String idc : new String[]{"C1", "C2", "C4", "C3"})
            Tools.backUp(app, "1001", idc, start, "F", ts);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Fixture.waitFor(() -> ToolsDataBase.getCount(app, "backup") == 0);
        assertTrue(ToolsDataBase.getField(app, "data", "events", "idc='C2'").endsWith(" 0 m en 1 min"));
        String sent = received("events").toString();
        assertTrue(sent, sent.contains("\"idc\":[\"C2\",\"C3\"]") && sent.contains("\"idc\":[\"C4\"]"));
    }

    /**
     * Builds an order in the same shape as the one saved in setup, varying only the idc and the
     * loading point.
     */
    private static String order(String idc, String loading) {
        return "{\"idc\":\"" + idc + "\",\"locationLoadingType\":\"" + loading + "\",\"locationUnloadingType\":\"20.6,-100.3\","
                + "\"vehicleInfo\":[{\"code\":\"T\"}],\"orderInfo\":{\"so\":\"S\",\"loading\":\"A\",\"unloading\":\"B\"}}";
    }

    @Test
    public void watchdogBringsStartToFrontOrRestartsItMinimized() {
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        ActivityController<Start> ac = Robolectric.buildActivity(Start.class).setup();
        // With Start in front, the watchdog starts Start alone.
        assertEquals(Arrays.asList(Start.class.getName()), waki());
        ac.pause().stop();
        // Once Start is paused and stopped, the watchdog starts the home screen and Start, and it
        // stops the speed service.
        assertEquals(Arrays.asList(Intent.CATEGORY_HOME, Start.class.getName()), waki());
        assertEquals(SrvcSpeedCtrl.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** Waits until no thread runs the app's code: what outlives a test meets the app's crash handler, which exits the JVM. */
    @After
    public void quiet() {
        settle();
    }

    /**
     * Polls for at most 300 rounds of 50 ms, about 15 s, and returns once three rounds in a row
     * find no other thread in app code.
     */
    public static void settle() {
        for (int i = 0, quiet = 0; i < 300 && quiet < 3; i++) {
            Fixture.idle();
            // Any busy round sets the count back to 0, so the three quiet rounds must be
            // consecutive.
            quiet = busy() ? 0 : quiet + 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static boolean busy() {
        // A thread is busy when any frame of its stack belongs to a class under com.valderix; the
        // calling thread is left out, since its own stack holds this test class.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement f : e.getValue())
                if (e.getKey() != Thread.currentThread() && f.getClassName().startsWith("com.valderix")) return true;
        return false;
    }

    /** Sends the watchdog broadcast as SrvcSpeedCtrl does; returns what was started, newest first (class, or category). */
    private List<String> waki() {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        while (shadowOf(app).getNextStoppedService() != null) ;
        // The queues of started activities and stopped services were emptied just before, so what
        // is read afterwards comes from this broadcast.
        app.sendBroadcast(new Intent("andori.waki.waki").setClass(app, SrvcRestarter.class));
        Fixture.idle();
        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            started.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getCategories().iterator().next());
        return started;
    }
}
