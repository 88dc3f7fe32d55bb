// Stand-in for Google Play services' Api (not served by any registry reachable here): an API that
// a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
