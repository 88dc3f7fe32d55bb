/*
 * Robolectric tests of the Start activity: which screen it opens from stored state, a failed then
 * successful login followed by logout from the menu, the permission request flow, and demo mode.
 * Fixture.start() and Fixture.login() each build a fresh Start, and app is the Application used
 * for preferences and the database. settle() runs after every test. The demo test resets the
 * static Tools.isONLYDEMO in a finally block so later tests start outside demo mode.
 */
package com.valderix.orbinetwork_trucking;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valderix.Fixture;
import com.valderix.broadcast.ReceiversTest;
import com.valderix.dialogs.ReAsk;
import com.valderix.fragments.FragmentAnimation;
import com.valderix.fragments.FragmentSign;
import com.valderix.fragments.FragmentWorkOrders;
import com.valderix.fragments.FrgLogin;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import static com.valderix.Fixture.top;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * JUnit makes a new instance for each test, so this is read once per test.
     */
    private final Application app = Fixture.app();

    @Test
    public void startShowsTheScreenOfTheStoredState() throws Exception {
        File old = new File(app.getCacheDir(), "old.tmp");
        assertTrue(old.createNewFile());
        Tools.saveShared(app, "Info", "Version", "0.9");
        // With a cache file present and Version at 0.9, a start with nobody logged in shows
        // FrgLogin, deletes the file and stores the package's versionName.
        assertTrue(top(Fixture.start()) instanceof FrgLogin);
        assertFalse(old.exists());
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                Tools.getSharedStr(app, "Info", "Version"));
        Start s = Fixture.login("juan", "camion1");
        Fixture.waitFor(() -> top(s) instanceof FragmentWorkOrders && ToolsDataBase.getCount(app, "data") > 0);
        Tools.saveShared(app, "Info", "Item", ToolsDataBase.getField(app, "id", "data", "idc='50101'"));
        // With a stored Item, the next start opens FragmentAnimation.
        assertTrue(top(Fixture.start()) instanceof FragmentAnimation);
        ToolsDataBase.updateTable(app, "data", "SET status='" + Tools.getPropertyFile(app).getProperty("loading") + "', distance='100' WHERE idc='50101'");
        // With that order at the loading status, the start opens FragmentSign even though distance
        // is 100.
        assertTrue(top(Fixture.start()) instanceof FragmentSign);
    }

    @Test
    public void loginErrorIsShownThenProfileStoredAndMenuExitLogsOut() {
        Start s = Fixture.login("juan", "wrong");
        // A wrong password shows invalid_pass in an alert dialog and leaves the login fields in
        // place for the retry below.
        assertEquals(app.getString(R.string.invalid_pass), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) s.findViewById(R.id.FLeditTextPass)).setText("camion1");
        s.findViewById(R.id.FLbuttonLogin).performClick();
        Fixture.waitFor(() -> top(s) instanceof FragmentWorkOrders);
        // The profile returned by the successful login is stored in the user table.
        assertEquals(Arrays.asList("Juan Perez", "driver", "5512345678", "Fletes del Norte"), Arrays.asList(ToolsDataBase.getFields(app,
                new String[]{"userName", "userType", "userCelphone", "companyName"}, "user", null)));
        s.findViewById(R.id.fwOimageViewMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mCtextViewExit).performClick();
        // Logout goes through the menu's exit item and then the positive button of the
        // confirmation alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixture.idle();
        assertTrue(top(s) instanceof FrgLogin);
        // Logging out empties the user table.
        assertEquals(0, ToolsDataBase.getCount(app, "user"));
    }

    @Test
    public void deniedPermissionIsExplainedThenAskedAgain() {
        String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.CAMERA"};
        // Start.perms gets a copy, so the activity works on its own array while perms stays as the
        // test expects.
        ReflectionHelpers.setStaticField(Start.class, "perms", perms.clone());
        // Storage is marked as needing a rationale before the activity is built. After the denial
        // below, the ReAsk dialog appears.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perms[0], true);
        Start s = Robolectric.buildActivity(Start.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(s).getLastRequestedPermission();
        assertNotNull(asked);
        s.onRequestPermissionsResult(1, new String[0], new int[0]); // an interrupted request
        // All three are denied with -1.
        answer(s, perms, -1);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ReAsk && d.isShowing());
        // The ReAsk button sends a new request, so the last request object changes.
        d.findViewById(R.id.dRtextView3ReAsk).performClick();
        Fixture.idle();
        assertNotSame(asked, shadowOf(s).getLastRequestedPermission());
        // storage and camera allowed, location denied: location alone is asked again
        shadowOf(app).grantPermissions(perms[0], perms[2]);
        answer(s, perms, 0);
        assertArrayEquals(new String[]{perms[1]}, shadowOf(s).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(perms);
        answer(s, perms, 0);
        Fixture.idle();
        // Once all three are granted, the login screen follows.
        assertTrue(top(s) instanceof FrgLogin);
    }

    @Test
    public void debugUserRunsInDemoMode() {
        try {
            // the back-end's demo drivers log in to demo mode, each with WsGetWorkOrders' own demo orders
            Start s = Fixture.login("demo", "demo1");
            // The card of 17609 shows the first demo driver's client.
            Fixture.waitFor(() -> client(s, "17609").equals("Cliente_Demo"));
            assertTrue(Tools.isONLYDEMO);
            assertEquals(View.VISIBLE, s.findViewById(R.id.StextViewDemo).getVisibility());
            s.findViewById(R.id.fwOimageViewMenu).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.mCtextViewExit).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Fixture.idle();
            // Logging out ends demo mode.
            assertFalse(Tools.isONLYDEMO);
            ((EditText) s.findViewById(R.id.FLeditTextUser)).setText("demo2");
            ((EditText) s.findViewById(R.id.FLeditTextPass)).setText("demo2");
            s.findViewById(R.id.FLbuttonLogin).performClick();
            // demo2 gets its own client on the same order id.
            Fixture.waitFor(() -> client(s, "17609").equals("Fletesdemo"));
            assertTrue(Tools.isONLYDEMO);

            // started again with the stored demo driver and a started order: no service, no token
            ToolsDataBase.updateTable(app, "data", "SET status='" + Tools.getPropertyFile(app).getProperty("start") + "'");
            // encod is removed so that the check below shows whether the start writes it again.
            Tools.deleteSharedPreferencesField(app, "Info", "encod");
            backend.BackEnd.clearReceived();
            Start again = Fixture.start();
            assertTrue(Tools.isONLYDEMO);
            assertEquals(View.VISIBLE, again.findViewById(R.id.StextViewDemo).getVisibility());
            assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
            assertNull(Tools.getSharedStr(app, "Info", "encod"));
            assertTrue(backend.BackEnd.received("token").isEmpty());
        } finally {
            // The static flag is reset even when an assertion fails, so later tests do not run in
            // demo mode.
            Tools.isONLYDEMO = false;
        }
    }

    /** The client named on an order's card in the work-order list. */
    private static String client(Start s, String idc) {
        return ((TextView) Fixture.card(s, idc).findViewById(R.id.wOtextViewClient)).getText().toString();
    }

    /** The driver answers the system's permission request (which clears the pending request, as the host does). */
    private static void answer(Start s, String[] perms, int result) {
        ReflectionHelpers.setField(s, "mHasCurrentPermissionsRequest", false);
        // The same result code is given for all three permissions. Callers grant some beforehand
        // through shadowOf(app) to mix the outcomes.
        s.onRequestPermissionsResult(1, perms, new int[]{result, result, result});
    }

    @After
    public void settle() {
        ReceiversTest.settle();
    }
}
