/*
 * Makes sure location can be used again before the tracking service is restarted. On Android 6 and
 * later it first asks for the location permission. Next it tries the Status resolution carried in
 * the intent, falls back to the system location settings screen, or restarts tracking at once when
 * GPS is already on. Every branch ends by finishing the activity, either directly or from a result
 * callback.
 */
package com.valderix.orbinetwork_trucking;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.common.api.Status;
import com.valderix.tools.Tools;

/**
 * Opened by FusedLocation (extra "Status") when the location settings or permission need a fix
 * that it could not ask for itself. It asks for the fix and restarts the tracking service once it
 * is granted.
 */
public class MissingPerm extends Activity {

    private static final int REQ_RESOLUTION = 10, REQ_SETTINGS = 11, REQ_PERMISSION = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the request already open answers through the result callbacks, so asking
        // again here would open a second dialog.
        if (savedInstanceState != null)
            return;
        // Before Android 6 the permission is granted at install, so only the settings fix is
        // needed. Only fine location is checked, but both fine and coarse are requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_PERMISSION);
        } else {
            askSettingsFix();
        }
    }

    private void askSettingsFix() {
        Object status = getIntent().getExtras() != null ? getIntent().getExtras().get("Status") : null;
        if (status instanceof Status) {
            // The resolution's answer comes back in onActivityResult. If it cannot be started, the
            // code falls through to the settings screen.
            try {
                ((Status) status).startResolutionForResult(this, REQ_RESOLUTION);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Without a resolution the location settings screen is opened instead.
        if (!Tools.isGpsOn(this)) {
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQ_SETTINGS);
        } else {
            restartTracking();
        }
    }

    private void restartTracking() {
        Tools.checkStartService(this);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not looked at, so the resolution and the settings screen end the same
        // way. A result other than RESULT_OK still counts when GPS is now on.
        if (resultCode == RESULT_OK || Tools.isGpsOn(this)) {
            restartTracking();
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the request was interrupted, which finishes the activity.
        // Only the first entry, fine location, is checked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            askSettingsFix();
        } else {
            finish();
        }
    }
}
