// Stand-in for the Android support library's NotificationCompat (not served by any registry
// reachable here); its Builder hands on to android.app.Notification.Builder, on API 26+ with a
// notification channel that it creates when missing.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder b;

        public Builder(Context context, String channelId) {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm.getNotificationChannel(channelId) == null) {
                    nm.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
                }
                b = new Notification.Builder(context, channelId);
            } else {
                b = new Notification.Builder(context);
            }
        }

        public Notification build() {
            return b.build();
        }
    }
}
