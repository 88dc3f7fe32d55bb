// Stand-in for the Android support library's NotificationCompat (not served by any registry
// reachable here); FbMsgService only names the Builder type.
package android.support.v4.app;

public class NotificationCompat {

    public static class Builder {
    }
}
