package com.valderix;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.tools.ToolsDataBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** What the job tests share: the back-end stand-in, a driver's permissions, a login, waiting for background work. */
public class Fixture {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the back-end stand-in and grants what Start asks for; returns the started Start. */
    public static Start start() {
        backend.BackEnd.start(System.getProperty("user.dir"));
        // Granted before the activity is built, so Start already holds them during setup.
        shadowOf(app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        Start s = Robolectric.buildActivity(Start.class).setup().get();
        idle();
        return s;
    }

    /** Starts the app and logs in through FrgLogin's fields, as a driver does. */
    public static Start login(String user, String pass) {
        Start s = start();
        ((EditText) s.findViewById(R.id.FLeditTextUser)).setText(user);
        ((EditText) s.findViewById(R.id.FLeditTextPass)).setText(pass);
        s.findViewById(R.id.FLbuttonLogin).performClick();
        // Login is over when the user field is gone from the view tree or has been enabled again.
        waitFor(() -> s.findViewById(R.id.FLeditTextUser) == null || s.findViewById(R.id.FLeditTextUser).isEnabled());
        return s;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background threads talk to the back-end meanwhile). */
    public static void waitFor(Callable<Boolean> done) {
        Exception last = null;
        // Up to 300 rounds of 50 ms, so about 15 seconds of sleeping before giving up.
        for (int i = 0; i < 300; i++) {
            idle();
            try {
                if (done.call()) return;
            } catch (Exception e) {
                // A throwing condition counts as not yet done; the last exception becomes the
                // timeout's cause.
                last = e;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out", last);
    }

    /** The card of an order in the work-order list (its view id is the order's row id), once it is drawn. */
    public static View card(Start s, String idc) {
        View[] v = new View[1];
        // The array lets the lambda hand the view out. parseInt throws while the order has no row
        // yet, which waitFor treats as not done and retries.
        waitFor(() -> (v[0] = s.findViewById(Integer.parseInt(ToolsDataBase.getField(s, "id", "data", "idc='" + idc + "'")))) != null);
        return v[0];
    }

    /** A GPS fix at that place, taken now. */
    public static Location gps(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Stamped with the current time, so the fix reads as just taken.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** The fragment on top of Start's container, or null when there is none. */
    public static Object top(Start s) {
        List<?> f = s.getSupportFragmentManager().getFragments();
        // The last entry in the fragment manager's list is taken as the top one.
        return f.isEmpty() ? null : f.get(f.size() - 1);
    }
}
