package com.valderix.thread;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.valderix.orbinetwork_trucking.R;
import com.valderix.tools.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the APK of the given version from the setting UPDATE_URL into external storage, under
 * the name Start.checkIfAlreadyDownloaded looks for (app name + version + ".apk"); Start installs
 * it from there. "Info"/"UPDApp" is set while the download runs.
 */
public class DownloadApp extends Thread {

    /**
     * Only one download runs at a time; pushes and CheckVersion may start it together.
     */
    private static boolean working = false;

    private Context c;
    private String version;

    public DownloadApp(Context c, String version) {
        // The application context keeps the thread from holding on to an activity.
        this.c = c.getApplicationContext();
        this.version = version;
    }

    @Override
    public void run() {
        // The check and the set happen together, so two threads started at once cannot both pass.
        synchronized (DownloadApp.class) {
            if (working)
                return;
            working = true;
        }
        Tools.saveSharedBool(c, "Info", "UPDApp", true);
        String name = Tools.getString(c, R.string.app_name) + version + ".apk";
        // The partial file does not start with the app name, so Start never takes it for an APK.
        File part = new File(Environment.getExternalStorageDirectory(), "." + name + ".part");
        HttpURLConnection con = null;
        try {
            // Spaces in the file name are escaped for the URL.
            URL url = new URL(Tools.getPropertyFile(c).getProperty("UPDATE_URL") + name.replace(" ", "%20"));
            con = (HttpURLConnection) url.openConnection();
            // 15 s to connect and 30 s between reads, so a stalled download ends instead of
            // hanging.
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                // The APK appears under its final name only after the whole body is written.
                File apk = new File(part.getParent(), name);
                if (!part.renameTo(apk))
                    Log.e("DownloadApp", "Rename failed: " + apk.getAbsolutePath());
            } else {
                Log.e("DownloadApp", "Response: " + con.getResponseCode() + " " + url);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (con != null)
                con.disconnect();
            // After a successful rename there is no part left, so this removes only an unfinished
            // or unrenamed download.
            part.delete();
            // UPDApp is cleared on every outcome, including failure.
            Tools.deleteSharedPreferencesField(c, "Info", "UPDApp");
            working = false;
        }
    }
}
