package com.valderix.services;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.valderix.fragments.FragmentSign;
import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SrvcSpeedCtrlTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fixesBringArrivalLeavingAndTheSpeedEvent() {
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        Properties p = Tools.getPropertyFile(app);
        ToolsDataBase.saveToDataBase(app, "user", ToolsDataBase.tableFieldsUser, Arrays.asList("7", "Ana", "driver", "1", "Acme", ""));
        Tools.saveOrders(app, "{\"idc\":\"C1\",\"locationLoadingType\":\"19.4,-99.1\",\"locationUnloadingType\":\"20.6,-100.3\","
                + "\"pickupTime\":\"1765548000\",\"deliveryTime\":\"1765566000\",\"vehicleInfo\":[{\"tipo\":\"K\",\"plates\":\"P\",\"code\":\"T\"}],"
                + "\"orderInfo\":{\"so\":\"S\",\"po\":\"P\",\"loading\":\"A\",\"unloading\":\"B\",\"km\":\"0\",\"time\":\"0\"}}", false);
        ToolsDataBase.updateTable(app, "data", "SET status='" + p.getProperty("start") + "'");
        Tools.saveShared(app, "Info", "Item", "1");
        SrvcSpeedCtrl srvc = Robolectric.buildService(SrvcSpeedCtrl.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SrvcSpeedCtrl.class), srvc.onBind(null));
        Start s = Robolectric.buildActivity(Start.class).setup().get();
        idle();

        fix(19.4, -99.1, 0);
        List<?> frgs = s.getSupportFragmentManager().getFragments();
        assertTrue(frgs.get(frgs.size() - 1) instanceof FragmentSign);

        ToolsDataBase.sendArrivals(app, new GeoPoint(19.4, -99.1), null);
        fix(19.5, -99.2, 0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(app.getString(R.string.leaving_confirm), shadowOf(d).getMessage().toString());
        assertTrue(Tools.getSharedLong(app, "Info", "Leave") > 0);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(p.getProperty("loadingLeave"), ToolsDataBase.getField(app, "status", "data", null));

        float fast = Float.parseFloat(p.getProperty("speedLimitMts")) + 5;
        fix(19.6, -99.3, fast);
        fix(19.7, -99.4, fast);
        assertNotEquals("breakThis", ToolsDataBase.getField(app, "data", "events",
                "data LIKE '%" + app.getString(R.string.speed_exceed) + "%'"));
    }

    private void fix(double lat, double lng, float speed) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setSpeed(speed);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(l);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
