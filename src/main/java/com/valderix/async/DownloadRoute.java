/*
 * Fetches a route as JSON from the given URL on a background thread, showing a non-cancelable
 * progress dialog while it works, then reads each route's legs and the first route's overview
 * shape. The work in doInBackground reaches the UI thread through tagged progress updates
 * ("CREATER", "DATA", "POLY"). onProgressUpdate changes the dialog text for "CREATER" and forwards
 * the other two, a duration and distance pair or the built Polyline, to the optional TravelData
 * listener. pLine is shared between the two threads: it is fully built before "POLY" is published.
 * onPostExecute closes the dialog whether or not parsing succeeded.
 */
package com.valderix.async;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.valderix.orbinetwork_trucking.R;
import com.valderix.tools.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

public class DownloadRoute extends AsyncTask<Void, String, Void> {
    /** URL to obtain the route */
    private String url;
    /** Context of the activity */
    private Context c;
    /** Polyline to paint in map */
    private Polyline pLine;
    /** Wait dialog */
    private AlertDialog dial;
    /** Where to put distance and time */
    private TravelData tData;

    /**
     * Nothing is fetched here; url is used unchanged as the request address once the task
     * executes.
     */
    public DownloadRoute(Context c, String url) {
        this.c = c;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        // Built on the UI thread before any background work; because it is not cancelable, only
        // onPostExecute closes it.
        dial = new ProgressDialog(c);
        dial.setTitle(Tools.getStringResources(c, R.string.obtaining_route));
        dial.setMessage(Tools.getStringResources(c, R.string.loading));
        dial.setCancelable(false);
        dial.show();
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        String response = "";
        // Reset so that only the first route of this run produces a polyline, as checked further
        // down.
        pLine = null;
        // Failures leave response as "", so new JSONObject("") below throws and no DATA or POLY
        // update is sent; the dialog just closes.
        try {
            //Connects to google and obtain route
            response = downloadUrl(url);
        } catch (Exception e) {

        }
        if (Tools.DEBUG) {
            Log.e("DownRoute", "URL: " + url);
            Log.e("DownRoute", "Response: " + response);
        }
        // Sent even when the download failed, so the dialog text always changes before parsing.
        publishProgress("CREATER");
        try {
            JSONObject json = new JSONObject(response);
            JSONArray jArray = json.getJSONArray("routes");
            // Each leg of each route publishes one DATA update, so the listener can get several
            // duration and distance calls in a row.
            for (int x = 0; x < jArray.length(); x++) {
                JSONObject jRoutes = jArray.getJSONObject(x);
                JSONArray jLegs = jRoutes.getJSONArray("legs");
                for (int y = 0; y < jLegs.length(); y++) {
                    JSONObject jCount = jLegs.getJSONObject(y);
                    JSONObject jDuration = jCount.getJSONObject("duration");
                    JSONObject jDistance = jCount.getJSONObject("distance");
                    publishProgress("DATA", jDuration.getString("text"), jDistance.getString("text"));
                }
                //Get Shape
                JSONObject jsonRoutes = jArray.getJSONObject(x);
                // The encoded shape string handed to Tools.decodePolyLines.
                JSONObject jsonPoints = jsonRoutes.getJSONObject("overview_polyline");
                String points = jsonPoints.getString("points");

                //Create polyline to paint
                if (pLine == null) {
                    // Only reached for the first route that gets this far; later routes skip the
                    // shape.
                    pLine = new Polyline();
                    List<GeoPoint> list = Tools.decodePolyLines(points);
                    pLine.setPoints(list);
                    pLine.setColor(Color.BLUE);
                    pLine.setWidth(4);
                    Log.e("DownRoute", "Painting Route Points Found: " + list.size());
                    publishProgress("POLY");
                }

            }

        } catch (Exception e) {
            // A missing key stops all remaining parsing, but updates already published are still
            // delivered.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // values[0] is the tag; for DATA, [1] is the duration and [2] the distance, the same order
        // as the listener's parameters.
        if (values[0].equals("CREATER")) {
            dial.setMessage(c.getResources().getString(R.string.creta_route));
        } else if (values[0].equals("DATA")) {
            // With no listener set, DATA and POLY updates are dropped.
            if (tData != null) {
                tData.onDistanceDurationChange(values[1], values[2]);
            }
        } else if (values[0].equals("POLY")) {
            if (tData != null) {
                tData.addPolyLine(pLine);
            }
        }
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void result) {
        if (dial != null)
            dial.cancel();
        super.onPostExecute(result);
    }

    /**
     * A method to download json data from url
     *
     * @return the downloaded text, empty on error
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);

            // Creating an http connection to communcate with url
            urlConnection = (HttpURLConnection) url.openConnection();
            // Requests Spanish text, so the "text" fields for duration and distance arrive in that
            // language.
            urlConnection.addRequestProperty("Accept-Language", "es");

            // Connecting to url
            urlConnection.connect();

            // Reading data from url
            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(
                    new InputStreamReader(iStream));

            StringBuffer sb = new StringBuffer();

            String line = "";
            // readLine drops line endings, so the lines are joined with no separator.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        } catch (Exception e) {
            // Errors here are only logged and data stays ""; just close or disconnect in the
            // finally block can throw the declared IOException.
            Log.w("DownloadRoute", "Exception while downloading url: " + e.toString());
        } finally {
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    /**
     * Both callbacks run on the UI thread, from onProgressUpdate.
     */
    public interface TravelData {
        /**
         * Method to get the duration and distance of the travel
         *
         * @param duration
         * @param distance
         */
        void onDistanceDurationChange(String duration, String distance);

        /**
         * Method to paint in map the route
         *
         * @param pLine
         */
        void addPolyLine(Polyline pLine);
    }

    /**
     * Set a listener to pass data time - distance
     *
     * @param tData
     */
    public void setTravelData(TravelData tData) {
        this.tData = tData;
    }

}
