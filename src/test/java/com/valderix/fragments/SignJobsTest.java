/*
 * Robolectric tests that take order 50101 through the signing screen, covering arrival at the
 * geofence, the signatures and leaving. After each step they check the order's status column and
 * the events the test back end received. Every helper works on the logged-in Start activity in s,
 * which each test sets first. inside() puts the order at a given status with zero distance and
 * opens FragmentSign. sign() and leave() press the screen's buttons and confirm the dialog that
 * follows, and myLocation() fakes a GPS fix and taps the map's location button.
 */
package com.valderix.fragments;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.valderix.Fixture;
import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignJobsTest {

    /**
     * Every helper reads from this activity. Fixture.login sets it at the start of each test, so
     * calling a helper before that fails on a null s.
     */
    private Start s;

    /** Order 50101 inside its geofence: the screen that FragmentAnimation opens on entry (SrvcSpeedCtrlTest covers entry). */
    private void inside(String status) {
        // The status is spliced straight into the SQL text, and callers pass only plain digit
        // strings such as "3" and "7".
        ToolsDataBase.updateTable(Fixture.app(), "data", "SET status='" + status + "',distance='0' WHERE idc='50101'");
        Start.startFragmentChange(new FragmentSign(), true); // twice while one is in the back stack,
        Fixture.idle(); // as FragmentAnimation.changeToFrgSign does
        // The screen is opened a second time only when the first change did not leave FragmentSign
        // on top. The assertion below fails the test if both attempts miss.
        if (!(Fixture.top(s) instanceof FragmentSign)) Start.startFragmentChange(new FragmentSign(), true);
        Fixture.idle();
        assertTrue(Fixture.top(s) instanceof FragmentSign);
    }

    private String status() {
        // Reads 50101's status from the local database, so assertions see what the screen stored
        // rather than what it shows.
        return ToolsDataBase.getField(s, "status", "data", "idc='50101'");
    }

    private static void click(int id) {
        // Clicks inside the most recently shown dialog, so it must follow the action that opened
        // that dialog.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        Fixture.idle();
    }

    private void sign() {
        // One signature: the sign button opens a dialog, and FbuttonGrabar in it stores the
        // drawing. Steps that need two signatures call this twice.
        s.findViewById(R.id.fsCbuttonSign).performClick();
        Fixture.idle();
        click(R.id.FbuttonGrabar);
    }

    private void leave() {
        Tools.deleteSharedPreferencesField(s, "Info", "TimeSign"); // the minute after signing has passed
        // With TimeSign removed, the exit button opens a dialog whose centre text view confirms
        // the departure.
        s.findViewById(R.id.cSbuttonRegisterExit).performClick();
        Fixture.idle();
        click(R.id.dCBtextViewCenter);
    }

    /** On the map, the driver taps "my location" with the phone at that place. */
    private void myLocation(double lat, double lng) {
        // The fix is set before the tap so the button reads it as the last known GPS location.
        shadowOf((LocationManager) s.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, Fixture.gps(lat, lng));
        s.findViewById(R.id.ArelativeLayoutMyLocation).performClick();
        Fixture.idle();
        assertTrue(Fixture.top(s) instanceof FragmentSign);
        int signs = 0;
        // Counts every FragmentSign the manager holds. A tap that stacks a second copy of the
        // screen fails here, even when the top screen is right.
        for (Fragment f : s.getSupportFragmentManager().getFragments()) if (f instanceof FragmentSign) signs++;
        assertEquals(1, signs);
    }

    @Test
    public void arrivalSignaturesAndLeavingFinishAnOrder() {
        s = Fixture.login("juan", "camion1");
        View card = Fixture.card(s, "50101");
        // The test starts from status 3. clearReceived drops earlier uploads so that the event
        // check at the end sees only this run.
        ToolsDataBase.updateTable(s, "data", "SET status='3' WHERE idc='50101'");
        backend.BackEnd.clearReceived();
        card.performClick();
        Fixture.idle();
        myLocation(20.6767, -103.3475); // at the loading point
        click(R.id.dCBtextViewCenter); // arrival without QR
        assertEquals("4", status());
        sign();
        sign();
        // Arrival took the status from 3 to 4, and each of the two loading signatures adds one,
        // giving 6. Leaving then gives 7.
        assertEquals("6", status());
        leave();
        assertEquals("7", status());
        assertTrue(Fixture.top(s) instanceof FragmentAnimation);

        myLocation(21.8818, -102.2916); // at the unloading point
        click(R.id.dCBtextViewCenter);
        // The unloading leg repeats the pattern from 8. Its intermediate 9 and 10 are checked only
        // among the uploaded events below.
        assertEquals("8", status());
        sign();
        sign();
        leave();
        assertEquals("breakThis", status()); // finished (11): the list drops it
        assertTrue(Fixture.top(s) instanceof FragmentWorkOrders);
        // The test waits on the upload of code 11 because events reach the back end
        // asynchronously. It then checks that every code from 4 to 10 was also sent.
        Fixture.waitFor(() -> backend.BackEnd.received("events").toString().contains("\"statusCode\":\"11\""));
        String got = backend.BackEnd.received("events").toString();
        for (String code : new String[]{"4", "5", "6", "7", "8", "9", "10"})
            assertTrue(code, got.contains("\"statusCode\":\"" + code + "\""));
        assertTrue(got.contains("\\/9j\\/")); // the signatures as JPEG
    }

    @Test
    public void arrivalWithQrValidatesOrMarksFailQR() {
        s = Fixture.login("juan", "camion1");
        // Waits until the login sync has stored 50101, since inside() updates that row.
        Fixture.waitFor(() -> !"breakThis".equals(status()));
        inside("3");
        // The right-hand choice of the arrival dialog starts the QR reader for a result.
        click(R.id.dCBtextViewRight);
        Intent qr = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals("qr.QrReader", qr.getComponent().getClassName());
        // A result that does not match sets FailQR and leaves the status at 3.
        shadowOf(s).receiveResult(qr, Activity.RESULT_OK, new Intent().putExtra("result", "nope"));
        Fixture.idle();
        assertTrue(Tools.getSharedBol(s, "Info", "FailQR"));
        assertEquals("3", status());

        inside("3");
        click(R.id.dCBtextViewRight);
        qr = shadowOf(s).getNextStartedActivityForResult().intent;
        // The result 50101001 moves the order to 4, and the uploaded event carries valid 1.
        shadowOf(s).receiveResult(qr, Activity.RESULT_OK, new Intent().putExtra("result", "50101001"));
        Fixture.idle();
        assertEquals("4", status());
        Fixture.waitFor(() -> backend.BackEnd.received("events").toString().contains("\"valid\":\"1\""));
    }

    @Test
    public void signingAtStartOrLoadingLeaveTakesTheFirstSignature() {
        s = Fixture.login("juan", "camion1");
        Fixture.waitFor(() -> !"breakThis".equals(status()));
        // a second order in the geofence whose vehicle list is empty
        ToolsDataBase.updateTable(s, "data", "SET vehicleInfo='[]',status='4',distance='0' WHERE idc='50102'");
        inside("3");
        // From status 3, with 50102 also inside, a single signature takes 50101 to 5.
        sign();
        assertEquals("5", status());
        inside("7"); // 50101 now waits for unloading beside the row without a code
        assertEquals(2, ((ViewGroup) s.findViewById(R.id.cStableLayoutChilds)).getChildCount());
        sign();
        // From 7, one signature takes the order to 9.
        assertEquals("9", status());
    }
}
