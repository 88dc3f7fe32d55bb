/*
 * Robolectric tests of FragmentAnimation, the map opened by tapping an order card after a login as
 * juan. They check the markers, the route and arrival info, and the details, booking and equipment
 * dialogs. They also cover the temporary and definitive unhook, that a paused and resumed map
 * keeps one location receiver, and marker scaling on an hdpi screen. openMap() and unhook() repeat
 * the driver's taps, while map() and route() read the map's overlays.
 */
package com.valderix.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valderix.Fixture;
import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.tools.DrawForms;
import com.valderix.tools.ToolsDataBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static backend.BackEnd.received;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    private Start s;

    @Test
    public void mapShowsMarkersRouteEtaAndTheOrdersDialogs() {
        openMap("50101", "3");
        List<String> markers = new ArrayList<>();
        for (Overlay o : map().getOverlays())
            if (o instanceof Marker) markers.add(((Marker) o).getPosition().toDoubleString());
        // Both points must have a marker; 20.6767,-103.3475 is where the route below ends.
        assertTrue(markers.contains("20.6767,-103.3475,0.0") && markers.contains("21.8818,-102.2916,0.0"));
        assertEquals(Color.BLACK, map().getOverlayManager().getTilesOverlay().getLoadingBackgroundColor());

        Location l = Fixture.gps(20.0, -103.0);
        // The last known GPS location, 20.0,-103.0, is where the route must start.
        shadowOf((LocationManager) s.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        s.findViewById(R.id.AImageButtonDestination).performClick();
        // route() gives null until a Polyline is on the map.
        Fixture.waitFor(() -> route() != null);
        List<GeoPoint> pts = route().getActualPoints();
        assertEquals("20.0,-103.0,0.0", pts.get(0).toDoubleString());
        assertEquals("20.6767,-103.3475,0.0", pts.get(pts.size() - 1).toDoubleString());
        // Title: the vehicle code CS-501, then a distance in km, a dash and more text.
        assertTrue(text(s.findViewById(R.id.AtextViewHeadTitle)).matches("CS-501\\s+[\\d.]+ km - .*"));
        String eta = s.getString(R.string.time_to_arrival_loading);
        Fixture.waitFor(() -> text(s.findViewById(R.id.AtextViewArrivalInfo)).startsWith(eta));

        s.findViewById(R.id.AbuttonDetails).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Fletes del Norte, Bodega Centro, Guadalajara", text(d.findViewById(R.id.pDtextViewAddress)));
        // The details table holds two child rows.
        assertEquals(2, ((ViewGroup) d.findViewById(R.id.pDTableLayoutChilds)).getChildCount());
        s.findViewById(R.id.AbuttonBooking).performClick();
        d = ShadowDialog.getLatestDialog();
        assertEquals("SO-50101 / PO-50101", text(d.findViewById(R.id.dcItextViewPoso)));
        assertEquals(" Almacen Sur", text(d.findViewById(R.id.dcItextViewUnloadingContract)));
        s.findViewById(R.id.AbuttonEquip).performClick();
        ViewGroup equip = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.pEtableLayoutEquip);
        // Row 1 of the equipment table describes CS-501.
        assertTrue(text(equip.getChildAt(1).findViewById(R.id.peCtextViewDesc)).startsWith("CS-501"));
        // details of an order whose stored vehicle lacks its fields say so
        ToolsDataBase.updateTable(s, "data", "SET vehicleInfo='[{}]' WHERE idc='50101'");
        s.findViewById(R.id.AbuttonDetails).performClick();
        // With an empty vehicle object, the details tap shows a toast starting with ERROR.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR"));
    }

    @Test
    public void unhookTemporarilyHookAgainThenUnhookDefinitively() {
        openMap("50101", "3");
        // Order 50102 is put in status 7 for the steps below.
        ToolsDataBase.updateTable(s, "data", "SET status='7' WHERE idc='50102'");
        backend.BackEnd.clearReceived();
        // The right button of the confirmation is the temporary unhook: 50101 goes to status 3000
        // and the work orders list returns.
        unhook(R.id.dCBtextViewRight);
        assertEquals("3000", ToolsDataBase.getField(s, "status", "data", "idc='50101'"));
        Fixture.waitFor(() -> received("events").toString().contains("CS-501 " + s.getString(R.string.unhook_tempo)));
        assertTrue(Fixture.top(s) instanceof FragmentWorkOrders);

        // hooking CS-501 again, now also carried by 50102 on the road, leaves 50102 as it is
        ToolsDataBase.updateTable(s, "data", "SET vehicleInfo=(SELECT vehicleInfo FROM data WHERE idc='50101') WHERE idc='50102'");
        Fixture.card(s, "50101").performClick();
        // The card of a temporarily unhooked order asks to hook again; its positive button does so
        // and puts 50101 back to status 3.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixture.idle();
        assertEquals("3", ToolsDataBase.getField(s, "status", "data", "idc='50101'"));
        assertEquals("7", ToolsDataBase.getField(s, "status", "data", "idc='50102'"));

        Fixture.card(s, "50102").performClick();
        Fixture.idle();
        // The same right button on 50102, in status 7, unhooks definitively.
        unhook(R.id.dCBtextViewRight);
        // status 11 (closed): the order's row goes once the back-end has the event
        Fixture.waitFor(() -> ToolsDataBase.getField(s, "status", "data", "idc='50102'").equals("breakThis"));
        assertTrue(received("events").toString().contains(s.getString(R.string.unhook_container)));
        // The event sent carries statusCode 21.
        assertTrue(received("events").toString().contains("\"statusCode\":\"21\""));
        assertTrue(Fixture.top(s) instanceof FragmentWorkOrders);
    }

    @Test
    public void pausedAndResumedMapListensOnceAndKeepsItsArrivalInfo() throws InterruptedException {
        openMap("50101", "3");
        Thread.sleep(1000); // the map starts its arrival info half a second after it opens
        Fixture.idle();
        Intent fix = new Intent("wait.for.locations");
        // The number of receivers for the location action before the pause, to compare with after
        // the resume.
        int receivers = shadowOf(Fixture.app()).getReceiversForIntent(fix).size();
        FragmentAnimation map = (FragmentAnimation) Fixture.top(s);
        map.onPause(); // as its host does while the app is only paused
        map.onResume();
        // The same count means resuming added no second receiver.
        assertEquals(receivers, shadowOf(Fixture.app()).getReceiversForIntent(fix).size());
        TextView info = (TextView) s.findViewById(R.id.AtextViewArrivalInfo);
        // The text is cleared and must be filled again, so the arrival info keeps updating after
        // the resume.
        info.setText("");
        Fixture.waitFor(() -> text(info).length() > 0);
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void markerScalesWithA240DpiScreen() {
        // 25 px at 160 dpi is 37 px at 240 dpi
        Canvas canvas = new Canvas();
        new DrawForms(Fixture.app(), "loading", Color.RED, "1", true).draw(canvas);
        // The asserted radius 18 is half of those 37 px, with the half pixel dropped.
        assertEquals(18, shadowOf(canvas).getDrawnCircle(0).radius, 0);
    }

    /** Logs in, puts the order in the given status and taps its card, as the driver does. */
    private void openMap(String idc, String status) {
        s = Fixture.login("juan", "camion1");
        // The card is found before the status change and tapped after it.
        View card = Fixture.card(s, idc);
        ToolsDataBase.updateTable(s, "data", "SET status='" + status + "' WHERE idc='" + idc + "'");
        card.performClick();
        Fixture.idle();
        // The tap must leave the map fragment on top.
        assertTrue(Fixture.top(s) instanceof FragmentAnimation);
    }

    /** Options, the unhook button, then the confirmation's button. */
    private void unhook(int button) {
        s.findViewById(R.id.AImageButtonViewOptions).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pObuttonForceReport).performClick();
        // The confirmation is the newest dialog, opened by the force-report button.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Fixture.idle();
    }

    private MapView map() {
        return (MapView) s.findViewById(R.id.Amap);
    }

    private Polyline route() {
        // The first Polyline overlay, or null while none is drawn.
        for (Overlay o : map().getOverlays()) if (o instanceof Polyline) return (Polyline) o;
        return null;
    }

    private static String text(Object tv) {
        return ((TextView) tv).getText().toString();
    }
}
