// Stand-in for Google Play services' location LocationListener (not served by any registry
// reachable here); FusedLocationProviderApi feeds it from android.location.LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
