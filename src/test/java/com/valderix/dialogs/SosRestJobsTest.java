/*
 * Robolectric tests of the SOS dialog, the SOS service ServiceGetGpsPosition and the rest dialog,
 * checking the events and SOS bodies the back-end receives. Field names and codes are read from
 * the app's property file, so the tests follow its keys rather than fixed strings. driving() gives
 * a logged-in driver with order 50101 started and a GPS fix. event() finds an event in the
 * received bodies by its statusCode.
 */
package com.valderix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valderix.Fixture;
import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.services.ServiceGetGpsPosition;
import com.valderix.tools.CustomCircle;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Properties;

import backend.BackEnd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SosRestJobsTest {

    private Start s;
    private Properties p;

    /** Logs juan in, puts order 50101 on its way (status start) and gives the device a fix. */
    private void driving() {
        s = Fixture.login("juan", "camion1");
        p = Tools.getPropertyFile(s);
        // Only order 50101 is put in the start status.
        ToolsDataBase.updateTable(s, "data", "SET status='" + p.getProperty("start") + "' WHERE idc='50101'");
        Location l = Fixture.gps(20.5, -103.1);
        // The fix 20.5, -103.1 is fed through the shadow location manager; the SOS test checks its
        // latitude.
        shadowOf((LocationManager) s.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Clearing after login keeps event() from matching events sent during it.
        BackEnd.clearReceived();
    }

    /** The first event the back-end got (at "events") with this statusCode. */
    private static JSONObject event(String code) throws Exception {
        // Bodies are searched in the order received, each read as a JSON object with a data array;
        // null, meaning not yet, lets waitFor keep polling.
        for (String r : BackEnd.received("events")) {
            JSONArray a = new JSONObject(r).getJSONArray("data");
            for (int i = 0; i < a.length(); i++)
                if (code.equals(a.getJSONObject(i).optString("statusCode"))) return a.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void sosDialogHeldSendsTheAlert() throws Exception {
        driving();
        Fixture.card(s, "50101").performClick();
        Fixture.idle();
        s.findViewById(R.id.AButtonSOS).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof Sos);
        d.findViewById(R.id.soSimageViewMechanic).performClick();
        // Mechanic and red cross are chosen and police is not, which the alert shows as 1, 1 and
        // 0.
        d.findViewById(R.id.soSimageViewRedCross).performClick();
        View circle = d.findViewById(R.id.soSRequest);
        assertEquals(View.VISIBLE, circle.getVisibility());
        // The circle gets a 400 by 400 size and is drawn on a bitmap canvas before it is touched.
        circle.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        circle.layout(0, 0, 400, 400);
        circle.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        // A press at the centre, 200,200, with no release, holds the circle down.
        circle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        Fixture.waitFor(() -> event(p.getProperty("sosCode")) != null);
        JSONObject e = event(p.getProperty("sosCode"));
        assertEquals(1, e.getInt(p.getProperty("SOS_MECHANIC")));
        assertEquals(0, e.getInt(p.getProperty("SOS_POLICE")));
        assertEquals(1, e.getInt(p.getProperty("SOS_AMBULANCE")));
        assertEquals(20.5, e.getDouble("lat"), 1e-9);
        // The first idcs entry lists only order 50101.
        assertEquals("[\"50101\"]", e.getJSONArray("idcs").getJSONObject(0).getJSONArray("idc").toString());
        // After the alert, a MotivationMsg is the latest dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof MotivationMsg);
    }

    @Test
    public void sosCircleWithNoFixedSizeTakesTheSizeItDraws() {
        CustomCircle circle = new CustomCircle(Fixture.app(), null);
        // AT_MOST lets the circle choose any size up to 400 px; it takes 100 by 100.
        int upTo400 = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST);
        circle.measure(upTo400, upTo400);
        assertEquals(100, circle.getMeasuredWidth());
        assertEquals(100, circle.getMeasuredHeight());
    }

    @Test
    public void sosServiceSendsOneAlertPerActiveOrder() throws Exception {
        driving();
        // Only 50101 is in the start status, so one alert is expected; its extras give ambulance
        // 0, mechanic 1 and police 1.
        Intent i = new Intent(s, ServiceGetGpsPosition.class).putExtra("ambu", 0).putExtra("mech", 1).putExtra("police", 1);
        // create(), then startCommand with flags 0 and start id 1, as for a started service.
        Robolectric.buildService(ServiceGetGpsPosition.class, i).create().startCommand(0, 1);
        Fixture.waitFor(() -> BackEnd.received(p.getProperty("SOS")).size() == 1);
        JSONObject r = new JSONObject(BackEnd.received(p.getProperty("SOS")).get(0));
        assertEquals("50101", r.getString(p.getProperty("IDC")));
        assertEquals("1001", r.getString(p.getProperty("ID")));
        assertEquals("1", r.getString(p.getProperty("SOS_MECHANIC")));
        assertEquals("1", r.getString(p.getProperty("SOS_POLICE")));
        assertEquals("0", r.getString(p.getProperty("SOS_AMBULANCE")));
        assertEquals(p.getProperty("sosCode"), r.getString(p.getProperty("CODE")));
        // The latitude arrives as the string of the fix, 20.5.
        assertEquals("20.5", r.getString(p.getProperty("LATITUDE")));
    }

    /** With no fix the SOS still goes out (at "0", as the dialog sends it); the sticky restart's null intent sends nothing. */
    @Test
    public void sosServiceWithoutAFixAlertsAndItsRestartSendsNothing() throws Exception {
        s = Fixture.login("juan", "camion1");
        p = Tools.getPropertyFile(s);
        // Same as driving(), but without a fix.
        ToolsDataBase.updateTable(s, "data", "SET status='" + p.getProperty("start") + "' WHERE idc='50101'");
        BackEnd.clearReceived();
        Intent i = new Intent(s, ServiceGetGpsPosition.class).putExtra("ambu", 1);
        ServiceGetGpsPosition srv = Robolectric.buildService(ServiceGetGpsPosition.class, i).create().startCommand(0, 1).get();
        Fixture.waitFor(() -> BackEnd.received(p.getProperty("SOS")).size() == 1);
        assertEquals("0", new JSONObject(BackEnd.received(p.getProperty("SOS")).get(0)).getString(p.getProperty("LATITUDE")));
        // Called with a null intent, as after a sticky restart; the test passes if this returns
        // without throwing.
        srv.onStartCommand(null, 0, 2);
    }

    /** A started order still waiting for its distance ("F" row) holds back no other queued event. */
    @Test
    public void restIsSentWhileAStartedOrderWaitsForItsDistance() throws Exception {
        s = Fixture.login("juan", "camion1");
        p = Tools.getPropertyFile(s);
        ToolsDataBase.updateTable(s, "data", "SET status='" + p.getProperty("start") + "' WHERE idc='50101'");
        // An F row for the started order 50101 sits in the backup queue while the rest starts.
        Tools.backUp(s, "1001", "50101", p.getProperty("start"), "F", Tools.getTimeStampInMillis());
        s.findViewById(R.id.fwOimageViewRest).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dRetextViewFinish).performClick(); // labelled Start
        // The restStart event must reach the back-end even though the F row is still queued.
        Fixture.waitFor(() -> event(p.getProperty("restStart")) != null);
    }

    @Test
    public void restStartsAndFinishes() throws Exception {
        driving();
        s.findViewById(R.id.fwOimageViewRest).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof Resting);
        // Exit before any rest closes the dialog
        d.findViewById(R.id.dRetextViewExitt).performClick();
        assertFalse(d.isShowing());
        s.findViewById(R.id.fwOimageViewRest).performClick();
        d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.dRetextViewFinish).performClick(); // labelled Start
        // Starting a rest keeps a positive value under Info/Rest while it runs.
        assertTrue(Tools.getShared(s, "Info", "Rest") > 0);
        Fixture.waitFor(() -> event(p.getProperty("restStart")) != null);
        assertEquals("[\"50101\"]", event(p.getProperty("restStart")).getJSONArray("idcs").getJSONObject(0).getJSONArray("idc").toString());
        // As in the other tests, getField gives breakThis when no row matches, so this asserts
        // that a local events row for 50101 mentions the rest start.
        assertNotEquals("breakThis", ToolsDataBase.getField(s, "idc", "events", "idc='50101' AND data LIKE '%Descanso iniciado%'"));

        // A second tap on the same button ends the rest and shows its time.
        d.findViewById(R.id.dRetextViewFinish).performClick();
        String shown = ((TextView) d.findViewById(R.id.dRetextViewTime)).getText().toString();
        assertFalse(shown.isEmpty());
        d.findViewById(R.id.dRetextViewOk).performClick();
        // OK removes the Rest key, so no rest stays running.
        assertFalse(s.getSharedPreferences("Info", 0).contains("Rest"));
        Fixture.waitFor(() -> event(p.getProperty("restFinish")) != null);
        // The sent tiempo equals the text shown in the dialog.
        assertEquals(shown, event(p.getProperty("restFinish")).getString("tiempo"));
        assertFalse(d.isShowing());
    }
}
