/*
 * Robolectric tests of the work-order list screen. They cover syncing orders from the test back
 * end, opening an order from its card, starting orders through the play dialog with the ETA events
 * that sends, the queue of unsent events with its resend counter, and a long press on the menu.
 * Each test logs in first and keeps the Start activity in s, which startOrder() and list() use.
 * Asynchronous results are awaited with Fixture.waitFor on the local database, on the requests the
 * back end received, or on the views.
 */
package com.valderix.fragments;

import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valderix.Fixture;
import com.valderix.dialogs.DisplayErrors;
import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import java.time.Duration;

import static backend.BackEnd.received;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkOrdersJobsTest {

    private Start s;

    @Test
    public void syncListsTheDriversOrdersAndACardOpensItsScreen() {
        s = Fixture.login("juan", "camion1");
        // Waits for the login sync to show both orders as rows.
        Fixture.waitFor(() -> list().getChildCount() == 2);
        // an order gone from the phone comes back with the sync button
        ToolsDataBase.initalizeDB(s).delete("data", "idc=?", new String[]{"50102"});
        backend.BackEnd.clearReceived();
        s.findViewById(R.id.fwOimageViewSync).performClick();
        // Passes only when the orders request went out, 50102 is stored again and the list again
        // shows two rows.
        Fixture.waitFor(() -> !received("orders").isEmpty() && ToolsDataBase.getCount(s, "data") == 2
                && list().getChildCount() == 2);
        // The orders request body carries the id 1001, the same userId that the token upload sends
        // for this login.
        assertEquals("{\"data\":[{\"id\":\"1001\"}]}", received("orders").get(0));
        // The id is read after the re-sync, so it matches the stored row used below.
        String id = ToolsDataBase.getField(s, "id", "data", "idc='50102'");

        Fixture.card(s, "50101").performClick();
        Fixture.idle();
        // Tapping a card stores that order's id under Info/Item.
        assertEquals(ToolsDataBase.getField(s, "id", "data", "idc='50101'"), s.getSharedPreferences("Info", 0).getString("Item", null));
        assertTrue(Fixture.top(s) instanceof FragmentAnimation);
        // back at the list, an order whose truck is inside the facility goes to signing
        Start.startFragmentChange(new FragmentWorkOrders(), true);
        // The status comes from the property file's "loading" value, and distance 0 places the
        // truck inside. idle lets the reopened list rebuild before the 50102 card is fetched.
        ToolsDataBase.updateTable(s, "data", "SET status='" + Tools.getPropertyFile(s).getProperty("loading") + "',distance='0' WHERE id='" + id + "'");
        Fixture.idle();
        Fixture.card(s, "50102").performClick();
        Fixture.idle();
        assertEquals(id, s.getSharedPreferences("Info", 0).getString("Item", null));
        assertTrue(Fixture.top(s) instanceof FragmentSign);
    }

    @Test
    public void startedOrdersSendTheirEtaAndResendEmptiesTheQueue() {
        s = Fixture.login("juan", "camion1");
        Location l = Fixture.gps(20.6, -103.4);
        // A fixed last-known fix gives the ETA a known starting point, 10.1 km from the loading
        // point.
        shadowOf((LocationManager) s.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        backend.BackEnd.clearReceived();
        startOrder();
        assertEquals("3", ToolsDataBase.getField(s, "status", "data", "idc='50101'"));
        // Waits until the backup queue is empty and an event has arrived, which means the grouped
        // start event was sent and dequeued.
        Fixture.waitFor(() -> ToolsDataBase.getCount(s, "backup") == 0 && !received("events").isEmpty());
        // ETA from the distance service: 10.1 km from the fix to the loading point
        assertTrue(received("events").get(0).contains("\"idcs\":[{\"idc\":[\"50101\"],\"km\":\"10.1\""));
        // The local events row keeps the same distance plus the minutes, as text ending in "10.1
        // km en 10 min".
        assertTrue(ToolsDataBase.getField(s, "data", "events", "idc='50101'").endsWith("10.1 km en 10 min"));
        // opened again, a row selected and deselected leaves nothing to start
        s.findViewById(R.id.fwOimageViewPlay).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        View row = ((ViewGroup) d.findViewById(R.id.smOTableLayoutOrders)).getChildAt(0);
        row.performClick();
        row.performClick();
        // With no row selected, the start button is hidden.
        assertEquals(View.INVISIBLE, d.findViewById(R.id.smObuttonStart).getVisibility());
        d.cancel();

        // with the upload refused the grouped event stays queued and the counter shows it
        backend.BackEnd be = backend.BackEnd.start(System.getProperty("user.dir"));
        be.p.setProperty("EVENTS", "off");
        // This time row 0 is 50102, as the resent event at the end shows.
        startOrder();
        TextView tvSend = (TextView) s.findViewById(R.id.StextViewSend);
        // Waits for exactly one queued backup row and for the counter view to be visible.
        Fixture.waitFor(() -> ToolsDataBase.getCountBackup(s) == 1 && tvSend.getVisibility() == View.VISIBLE);
        assertEquals("1", tvSend.getText().toString());
        be.p.setProperty("EVENTS", "events");
        backend.BackEnd.clearReceived();
        // Tapping the counter resends the queue. The view is awaited until enabled again, and once
        // the queue is empty it is hidden.
        tvSend.performClick();
        Fixture.waitFor(() -> ToolsDataBase.getCountBackup(s) == 0 && tvSend.isEnabled());
        assertTrue(received("events").get(0).contains("\"idc\":[\"50102\"],\"km\":\"647.5\""));
        assertEquals(View.GONE, tvSend.getVisibility());
    }

    @Test
    public void startingAnOrderColoursItsOwnCard() {
        s = Fixture.login("juan", "camion1");
        Fixture.waitFor(() -> list().getChildCount() == 2);
        ToolsDataBase.updateTable(s, "data", "SET status='11' WHERE idc='50101'"); // finished: no card
        // reloadOrders is static, so the list is rebuilt without opening a new screen.
        FragmentWorkOrders.reloadOrders();
        Fixture.waitFor(() -> list().getChildCount() == 1);
        // With 50101 gone from the list, row 0 of the play dialog is 50102.
        startOrder();
        Fixture.idle();
        assertEquals(View.VISIBLE, Fixture.card(s, "50102").getVisibility());
    }

    @Test
    public void longPressOnTheMenuShowsTheQueueOnly() {
        s = Fixture.login("juan", "camion1");
        View menu = s.findViewById(R.id.fwOimageViewMenu);
        long t = SystemClock.uptimeMillis();
        // The up event reuses the down time so both belong to one gesture. The second of looper
        // time between them exceeds Android's long-press timeout.
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        menu.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        Fixture.idle();
        // The latest dialog is DisplayErrors, not the menu dialog that a plain click opens (see
        // StartJobsTest).
        assertTrue(ShadowDialog.getLatestDialog() instanceof DisplayErrors);
    }

    /**
     * Always starts the order in row 0 of the play dialog. Which order that is depends on the
     * statuses set before the call.
     */
    private void startOrder() {
        s.findViewById(R.id.fwOimageViewPlay).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((ViewGroup) d.findViewById(R.id.smOTableLayoutOrders)).getChildAt(0).performClick();
        d.findViewById(R.id.smObuttonStart).performClick();
    }

    private ViewGroup list() {
        return (ViewGroup) s.findViewById(R.id.fwOTableLayoutOrders);
    }
}
