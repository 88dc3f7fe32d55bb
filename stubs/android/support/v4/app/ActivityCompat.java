// Stand-in for the Android support library's ActivityCompat (not served by any registry reachable
// here); hands permission checks on to Context (via ContextCompat) and requests on to
// Activity.requestPermissions (before API 23 permissions are granted at install).
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Below 23 no result callback follows, unlike the support library, which posts one to the
        // activity.
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
