/*
 * Merges location fixes from a fused-provider client and a platform LocationManager listener into
 * one stream, held in a process-wide singleton obtained through getInstance. initLocations
 * connects the fused client and registers the GPS listener. The fused side starts updates only
 * after the connection callback, a fine-permission check and a settings check all succeed. Fixes
 * from both sources pass through timeCtrlLocations, which either stops everything after one fix or
 * lets through at most one fix per 1800 ms and rewrites its speed, preferring a recent GPS speed.
 * Handled fixes are reported with a bearing to the registered LocationChange and written to the
 * local database.
 */
package com.valderix.tools;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.valderix.orbinetwork_trucking.MissingPerm;
import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.services.SrvcSpeedCtrl;

public class FusedLocation {

    private static final String TAG = FusedLocation.class.getSimpleName();
    /**
     * Previous fix passed to addLocationToDB; the step distance for the speed records is measured
     * from it.
     */
    private Location lastLocation;
    /**
     * Previous handled fix: the start point of the bearing and the second term of the averaged
     * speed. settingLocationSpeed seeds it with the first fix it sees.
     */
    private Location lastLocation2;
    /**
     * Last fix actually written as a position row; the 100 m storage rule measures from it.
     */
    private Location lastStoredLocation;
    /**
     * Seeded from the fused client's last known location on connection, and only while still null.
     */
    private Location currentLoc;

//  LOCATION CONTROL
    private LocationRequest locRequest;
    /**
     * Built anew by each createLocationsRequest call; stopListeners disconnects it only when it
     * reports being connected.
     */
    GoogleApiClient gApiClient;
    /**
     * Context from the most recent getInstance call, shared by every callback here; being static,
     * a later call replaces it for the running instance too.
     */
    private static Context c;
    /**
     * Request code passed to the settings resolution dialog started on Start.act.
     */
    private int REQUEST_CHECK_SETTINGS = 10;

    /**
     * Connection failures are ignored, so no fused updates are ever requested in that case.
     */
    GoogleApiClient.OnConnectionFailedListener failedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        }
    };

    GoogleApiClient.ConnectionCallbacks callbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(@Nullable Bundle bundle) {
            // Without fine permission nothing is requested from the fused client; it stays
            // connected but idle.
            if (ActivityCompat.checkSelfPermission(c, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                if (currentLoc == null) {
                    currentLoc = LocationServices.FusedLocationApi.getLastLocation(gApiClient);
                }
            startLocationUpdates();
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            // A suspended connection is reconnected at once; onConnected then runs again and
            // requests updates anew.
            gApiClient.connect();
        }
    };


// GPS CONTROL
    private static LocationManager locMan;
    private static GpsLocas gpsLocas;
    private static Location gpsLocation;
    private static Criteria cri;
    private static String provider;

    private static final int locationIntervals = 1800; // ms between handled locations
    /**
     * Zero fastest and normal intervals ask the fused provider for updates as often as it can
     * deliver; throttling happens later in timeCtrlLocations.
     */
    private static final int fastestInterval = 0;
    private static final int interval = 0;

    /**
     * The single shared instance handed out by getInstance.
     */
    protected static FusedLocation fLocation;
    /**
     * Wall-clock time of the last handled fix; starting at 0 lets the first throttled fix always
     * pass the 1800 ms gate.
     */
    private long time =0L;
    /**
     * Overwritten by every getInstance call and read on each fix, so changing it alters how the
     * next fix is treated even while listeners run.
     */
    private static boolean singleShot = false;
    /**
     * Static guard so initLocations starts both sources only once until stopListeners clears it.
     */
    private static boolean isRunning = false;

    /**
     * Creates the instance on the first call; every call also replaces the shared context and the
     * single-shot flag.
     */
    public static FusedLocation getInstance(Context context, boolean onDemand){
        singleShot = onDemand;
        c = context;
        if(fLocation == null){
            fLocation = new FusedLocation();
        }
        return fLocation;
    }

    public void initLocations(){
        // A second call while running does nothing, so neither source is registered twice.
        if(!isRunning) {
            createLocationsRequest();
            startGPSListener(c);
            isRunning =true;
        }
    }

    /**
     * connect returns at once and onConnected arrives later; that callback reads locRequest, so
     * the request created on the next line must exist before it runs.
     */
    protected synchronized void createLocationsRequest() {
        gApiClient = new GoogleApiClient.Builder(c)
                .addConnectionCallbacks(callbacks)
                .addOnConnectionFailedListener(failedListener)
                .addApi(LocationServices.API)
                .build();
        gApiClient.connect();
        createLocationRequest();
    }

    protected void createLocationRequest(){
        locRequest = new LocationRequest();
        locRequest.setInterval(interval);
        locRequest.setFastestInterval(fastestInterval);
        locRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Asks the settings API whether device settings satisfy locRequest and acts on the
     * asynchronous answer; status codes other than the two handled ones request nothing.
     */
    private void startLocationUpdates(){
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().
                addLocationRequest(locRequest);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.
                checkLocationSettings(gApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()){
                    case  LocationSettingsStatusCodes.SUCCESS:
                        // Permission is checked again at the moment updates are requested, since
                        // this answer arrives after onConnected.
                        if (ContextCompat.checkSelfPermission(c,
                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            try {
                                LocationServices.FusedLocationApi.requestLocationUpdates(
                                        gApiClient, locRequest, fusedListener);
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case  LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Shows the system dialog that lets the user change the settings,
                            // hosted by the activity in Start.act.
                            status.startResolutionForResult(Start.act, REQUEST_CHECK_SETTINGS);
                        } catch (Exception e) {
                            // If the dialog cannot be started, the speed-control service and both
                            // listeners are stopped and MissingPerm opens with the status;
                            // NEW_TASK is required because c may not be an Activity.
                            Intent it = new Intent(c, MissingPerm.class);
                            it.putExtra("Status", status);
                            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Tools.stopService(c, SrvcSpeedCtrl.class, FusedLocation.class);
                            FusedLocation.fLocation.stopListeners();
                            c.startActivity(it);
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Fused fixes go straight to the shared time gate; unlike GPS fixes they do not update
     * gpsLocation.
     */
    LocationListener fusedListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            timeCtrlLocations(location);
        }
    };

    /**
     * Clears isRunning so initLocations can start again. The GPS listener and manager are dropped
     * so startGPSListener recreates them, while the criteria and chosen provider stay cached.
     */
    public void stopListeners() {
        isRunning=false;
        if(gApiClient.isConnected()){
            LocationServices.FusedLocationApi.removeLocationUpdates(gApiClient, fusedListener);
            gApiClient.disconnect();
        }
        if(locMan!=null) {
            locMan.removeUpdates(gpsLocas);
            gpsLocas=null;
            locMan=null;
        }
    }

    /**
     * Every fix from either source passes through here. In single-shot mode the first fix stops
     * both listeners and is reported but not stored. Otherwise fixes closer than 1800 ms to
     * the last handled one are dropped, though their speed is still rewritten.
     */
    private void timeCtrlLocations(Location l){
        if(singleShot){
            // Both listeners are stopped before the fix is reported.
            stopListeners();
            locationHasChange(l);
        }else{
            long now = System.currentTimeMillis();
            // Example: last handled fix at 10,000 ms; a fix at 11,500 gives 1,500 and is dropped,
            // one at 11,900 gives 1,900 and is handled.
            long dif = now - time;
            // Runs before the gate, so its seeding of lastLocation2 also happens on a fix that is
            // then dropped.
            Location lNew = settingLocationSpeed(l);
            // Strict comparison: a gap of exactly 1800 ms is still dropped.
            if (dif > locationIntervals) {
                locationHasChange(lNew);
                // The gate restarts from a fresh clock reading taken after handling, not from now.
                time = System.currentTimeMillis();
            }
        }
    }

    private void locationHasChange(Location l) {
        float bearing = 0;
        // Bearing runs from the previous handled fix to this one and stays 0 without one; in
        // throttled mode settingLocationSpeed has already seeded lastLocation2, so the first fix
        // is measured against itself.
        if(lastLocation2!=null)bearing = (float)Tools.getBearing(lastLocation2.getLatitude(), lastLocation2.getLongitude(), l.getLatitude(), l.getLongitude());
        // Event Change Location &  Bearing
        if(lChange!=null && !Tools.isONLYDEMO) {
            // Reached only with a listener set and Tools.isONLYDEMO false; storage below depends
            // on neither. The location is reported before its bearing.
            lChange.onNewLocation(l);
            lChange.newBearing(bearing);
        }
        // A single-shot fix is reported but not stored.
        if(!singleShot){
            addLocationToDB(l);
        }
        // Every handled fix, stored or not, becomes the reference for the next bearing and speed
        // average.
        lastLocation2 =l;
    }

    /**
     * Mutates and returns the same Location. Example of the averaging branch: 12 m/s now and 8 m/s
     * before gives 10 m/s.
     */
    private Location settingLocationSpeed(Location l) {
        long diffTiem = 10;
        if(gpsLocation!=null)diffTiem = (System.currentTimeMillis() - gpsLocation.getTime());
        // On the very first fix the average therefore equals this fix's own speed.
        if(lastLocation2==null)lastLocation2=l; // If this is first time lastLocation is null
        float speed;
        // For a fix coming from GpsLocas, gpsLocation is that same fix, so inside the 3600 ms
        // window it keeps its own speed.
        if(gpsLocation!=null && diffTiem<3600){
            speed = gpsLocation.getSpeed(); //  is always in m/s
        }else{
            speed = (l.getSpeed()+lastLocation2.getSpeed())/2; //  in m/s
        }
        l.setSpeed(speed);
        return l; // With Updated
    }

    private void addLocationToDB(Location l) {
        // Compares by reference, so only the same Location object passed twice in a row is
        // skipped.
        if(lastLocation==null || lastLocation!=l) {
            if(lastLocation==null) {
                // The first fix always becomes a position row and the base for the 100 m rule.
                ToolsDataBase.addPosition(c, l,"locas");
                lastStoredLocation = l;
            }else{
                float[] results = new float[2];
                // distanceBetween puts the distance in metres in results[0]; it is the step from
                // the previous handled fix, not from the stored one.
                Location.distanceBetween(l.getLatitude(), l.getLongitude(), lastLocation.getLatitude(), lastLocation.getLongitude(), results);
                float distance = results[0];
                // A position row is stored once the fix is more than 100 m from the last stored
                // one, however short the steps between handled fixes are.
                if(l.distanceTo(lastStoredLocation)>100){
                    // MOVING MORE than 100m
                    ToolsDataBase.addPosition(c, l, "locas");
                    lastStoredLocation = l;
                }
                // Steps under 1 m add no speed record: a 0.6 m step is skipped, a 25 m step is
                // saved with the fix's rewritten speed.
                if(distance>=1f){
                    ToolsDataBase.saveSpeedTimes(c, distance, l.getSpeed());
                }
            }
            lastLocation = l;
        }
    }

    /**
     * Callback pair fired for each reported fix: onNewLocation first, then newBearing.
     */
    public interface LocationChange{
        void onNewLocation(Location l);
        void newBearing(float b);
    }

    public LocationChange getLocationChange() {
        return lChange;
    }

    /**
     * Writes the static lChange, so the listener outlives stopListeners and stays set until
     * replaced.
     */
    public void setLocationChange(LocationChange lChange) {
        this.lChange = lChange;
    }

    private static LocationChange lChange;

//////////////////////////////////////////////////////////////////// GPS CONTROL /////////////////////////////////////////////////////////////////////////

    public void startGPSListener(Context c) {
        // Manager, listener and criteria are created lazily and reused across restarts.
        if(locMan==null){
            locMan = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        }
        if(gpsLocas==null){
            gpsLocas = new GpsLocas();
        }
        if(cri==null) {
            cri = new Criteria();
            cri.setAccuracy(Criteria.ACCURACY_FINE);
            cri.setSpeedRequired(true);
            cri.setSpeedAccuracy(Criteria.ACCURACY_FINE);
            cri.setAltitudeRequired(false);
            cri.setBearingRequired(false);
            cri.setCostAllowed(true);// allow to incur monetary cost
            cri.setPowerRequirement(Criteria.POWER_HIGH);// select high power requirement
            // getBestProvider with enabledOnly true returns null when no matching provider is
            // enabled; later calls retry, with GPS_PROVIDER as the last resort.
            provider = locMan.getBestProvider(cri, true);
        }
        if(provider==null) {
            provider = locMan.getBestProvider(cri, true);
        }
        if(provider==null) {
            provider = LocationManager.GPS_PROVIDER;
        }
        // Before Android 12 the GPS provider needs fine permission; coarse is enough otherwise.
        if (ContextCompat.checkSelfPermission(c, provider.equals(LocationManager.GPS_PROVIDER) && Build.VERSION.SDK_INT < Build.VERSION_CODES.S ?
                Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Zero minimum time and distance ask for every update; without the permission nothing
            // is registered.
            locMan.requestLocationUpdates(provider, 0, 0, gpsLocas);
        }
    }

    private class GpsLocas implements android.location.LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // Kept as the freshest GPS fix so settingLocationSpeed can prefer its speed for the
            // next 3600 ms.
            gpsLocation = location;
            timeCtrlLocations(location);
        }
        @Override
        public void onProviderDisabled(String provider) {
            // Turning the provider off sends the user to the system location settings in a new
            // task and shows a toast.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(intent);
            Tools.tos(c, "" + Tools.getStringResources(c, R.string.Gps_dont_turn_off));
        }
        @Override
        public void onProviderEnabled(String provider) {
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            // Both status cases take no action.
            switch (status){
                case LocationProvider.OUT_OF_SERVICE :
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE :
                    break;
            }
        }
    }
}
