// Stand-in for the Android support library's FragmentActivity (not served by any registry reachable
// here); hands the work on to android.app.Activity and its framework FragmentManager.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
