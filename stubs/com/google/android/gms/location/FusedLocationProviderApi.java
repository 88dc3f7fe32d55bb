// Stand-in for Google Play services' FusedLocationProviderApi (not served by any registry reachable
// here); hands on to android.location.LocationManager: updates come from the GPS provider at the
// request's interval, the last location is the GPS one (else the network one).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager manager(GoogleApiClient client) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = manager(client);
        try {
            Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return l != null ? l : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Throws SecurityException without location permission, as the framework does. */
    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                                     final LocationListener listener) {
        LocationManager lm = manager(client);
        android.location.LocationListener old = registered.remove(listener);
        if (old != null) lm.removeUpdates(old);
        android.location.LocationListener l = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Only the GPS provider at the request's interval is used here, with no minimum distance.
        // The request's priority and fastest interval are ignored, unlike Play services, which
        // picks its sources by priority and may deliver fixes as often as the fastest interval.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, l,
                Looper.getMainLooper());
        registered.put(listener, l);
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }

    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener l = registered.remove(listener);
        if (l != null) manager(client).removeUpdates(l);
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }
}
