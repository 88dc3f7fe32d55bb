// Stand-in for Google Play services' ConnectionResult (Play services are not served by any registry
// reachable here). The stand-in GoogleApiClient always connects, so it never hands one out.
package com.google.android.gms.common;

public class ConnectionResult {
}
