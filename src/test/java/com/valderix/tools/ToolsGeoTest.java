/*
 * Plain-JVM checks of Tools' geo helpers: distance in metres, compass bearing in degrees, polyline
 * decoding into GeoPoints, and turning a distance-matrix reply into ETA objects. MATRIX holds a
 * single element with distance 179597 m and duration 7500 s, and both ETA forms are derived from
 * it. Replies that are empty, lack results or carry a failed status give null from the text form
 * and an ETA of -1 from the speed form.
 */
package com.valderix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;

/** Geo rules of Tools: distance, bearing, polyline and the ETA answers (plain JVM). */
public class ToolsGeoTest {

    private static final String MATRIX = "{\"status\":\"OK\",\"rows\":[{\"elements\":[{\"status\":\"OK\","
            + "\"distance\":{\"text\":\"180 km\",\"value\":179597},\"duration\":{\"text\":\"2 h 5 min\",\"value\":7500}}]}]}";

    @Test
    public void distanceAndBearing() {
        // One degree of longitude on the equator comes to 111195 m, within 1 m.
        assertEquals(111195, Tools.calculateDistance(0, 0, 0, 1), 1);
        assertEquals(3216, Tools.calculateDistance(20.657155, -103.397686, 20.666878, -103.368578), 5);
        assertEquals(0, Tools.calculateDistance(20.6, -103.4, 20.6, -103.4), 0);
        // Bearings are clockwise from north in 0 to 360: east is 90, north is 0, west is 270
        // rather than -90, and equal points give 0.
        assertEquals(90, Tools.getBearing(0, 0, 0, 1), 1e-9);
        assertEquals(0, Tools.getBearing(0, 0, 1, 0), 1e-9);
        assertEquals(270, Tools.getBearing(0, 0, 0, -1), 1e-9);
        assertEquals(0, Tools.getBearing(5, 5, 5, 5), 0);
    }

    @Test
    public void decodesPolyline() {
        List<GeoPoint> l = Tools.decodePolyLines("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        assertEquals(3, l.size());
        assertEquals(38.5, l.get(0).getLatitude(), 1e-9);
        assertEquals(-120.2, l.get(0).getLongitude(), 1e-9);
        assertEquals(43.252, l.get(2).getLatitude(), 1e-9);
        assertEquals(-126.453, l.get(2).getLongitude(), 1e-9);
        // An empty encoded string decodes to an empty list.
        assertTrue(Tools.decodePolyLines("").isEmpty());
    }

    @Test
    public void etaAnswers() throws Exception {
        JSONObject eta = Tools.getETA(null, MATRIX, "to travel");
        // km is 179597 / 1000 rounded to one decimal, 179.6. tiempo is 7500 s / 60, or 125
        // minutes. The Str fields copy the reply's text fields.
        assertEquals("179.6", eta.getString("km"));
        assertEquals("125", eta.getString("tiempo"));
        assertEquals("180 km", eta.getString("kmStr"));
        assertEquals("2 h 5 min", eta.getString("tiempoStr"));
        // 179597 m at 10 m/s is 17959.7 s after now.
        eta = Tools.getETA(null, MATRIX, 10f, 1000000L);
        // 1000000 + 17959.7 × 1000 = 18959700, so now and ETA are both in milliseconds. Dist keeps
        // the raw metres.
        assertEquals("18959700", eta.getString("ETA"));
        assertEquals("179597", eta.getString("Dist"));
        assertEquals("0", Tools.getETAEmpty().getString("ETA"));
    }

    @Test
    public void etaFailures() throws Exception {
        String zero = "{\"status\":\"OK\",\"rows\":[{\"elements\":[{\"status\":\"ZERO_RESULTS\"}]}]}";
        for (String reply : new String[]{zero, "", "{\"status\":\"REQUEST_DENIED\"}"}) {
            assertNull(Tools.getETA(null, reply, "x"));
            // The speed form still returns an object, with ETA "-1", where the text form returns
            // null.
            assertEquals("-1", Tools.getETA(null, reply, 10f, 1L).getString("ETA"));
        }
    }
}
