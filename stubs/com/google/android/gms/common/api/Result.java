// Stand-in for Google Play services' Result (not served by any registry reachable here): the
// outcome of an API call.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
