/*
 * Reacts to each posted status bar notification by showing a long Toast and logging the same text.
 * The text joins the package name, key, tag, describeContents result and ongoing flag with spaces.
 * Removed notifications are ignored.
 */
package com.valderix.services;

import android.annotation.SuppressLint;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.widget.Toast;

@SuppressLint("OverrideAbstract")
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotiListenerSrvc extends NotificationListenerService {

    /**
     * getKey needs KITKAT_WATCH, which is above the class-level JELLY_BEAN_MR2 requirement, so
     * below it the key shows as null.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
        String key = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? statusBarNotification.getKey() : null;
        // A notification without a tag shows as "null" in the text, because string concatenation
        // prints null references that way.
        Toast.makeText(getApplicationContext(), statusBarNotification.getPackageName() + " "
                + key + " "
                + statusBarNotification.getTag() + " "
                + statusBarNotification.describeContents() + " "
                + statusBarNotification.isOngoing(), Toast.LENGTH_LONG).show();
        android.util.Log.e("NotiListenerSrvc", statusBarNotification.getPackageName() + " "
                + key + " "
                + statusBarNotification.getTag() + " "
                + statusBarNotification.describeContents() + " "
                + statusBarNotification.isOngoing());
    }

    /**
     * The body is empty, so a removal neither shows nor logs anything.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification statusBarNotification) {

    }
}
