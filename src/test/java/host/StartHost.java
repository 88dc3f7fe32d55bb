/*
 * Host: does the Android device's part for a run of the app on this machine, under Robolectric.
 * Starts the back-end stand-in (backend.BackEnd), grants the permissions a driver would grant,
 * launches Start, lets its screens and background work settle, prints the fragment shown (and the
 * work orders listed) and writes a picture of the screen to <build dir>/start.png.
 * With the arguments "user pass" it types that login into FrgLogin and presses the button first.
 * Not a test (surefire runs *Test only). Run from the project directory:
 *   mvn -B test-compile exec:java -Dexec.mainClass=host.StartHost -Dexec.classpathScope=test [-Dexec.arguments=juan,camion1]
 * (not -Dexec.args: the pom's aapt execution would take those too).
 */
package host;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valderix.Fixture;
import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.tools.ToolsDataBase;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost {

    public static void main(String[] args) {
        // The arguments reach the test through a system property: Robolectric loads this class anew.
        System.setProperty("host.args", String.join(" ", args));
        // Set before JUnit starts Robolectric, which reads it at start-up.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result r = new JUnitCore().run(StartHost.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        // System.exit ends the JVM even while background threads of the app are still running. Any
        // failure gives exit code 1.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // With no arguments the split gives one empty string, so length is 1 and no login is done.
        // Arguments past the second are ignored.
        String[] args = System.getProperty("host.args", "").trim().split("\\s+");
        boolean login = args.length >= 2;
        Start s = login ? Fixture.login(args[0], args[1]) : Fixture.start();
        // A login waits twice as long, to leave time for its back-end calls.
        settle(login ? 6000 : 3000);
        if (login)
            System.out.println("host: stored driver " + ToolsDataBase.getDriverId(s));
        Object frg = Fixture.top(s);
        System.out.println("host: fragment shown: " + (frg == null ? "none" : frg.getClass().getSimpleName()));
        View list = s.findViewById(R.id.fwOTableLayoutOrders);
        if (list instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) list;
            System.out.println("host: work orders listed: " + g.getChildCount());
            for (int i = 0; i < g.getChildCount(); i++)
                System.out.println("host:   " + text(g.getChildAt(i), R.id.wOtextViewCode) + " "
                        + text(g.getChildAt(i), R.id.wOtextViewFacilityOri) + " -> " + text(g.getChildAt(i), R.id.wOtextViewFacilityDes));
        }
        Dialog d = ShadowDialog.getLatestDialog();
        // texts walks the views depth-first and puts a space before every TextView's text, buttons
        // included.
        if (d != null && d.isShowing()) System.out.println("host: dialog shown:" + texts(d.getWindow().getDecorView()));
        String calls = "";
        // Only operations called at least once are listed, each as op=count.
        for (String op : new String[]{"version", "login", "token", "orders", "events", "errors", "profilepic", "update"})
            if (!backend.BackEnd.received(op).isEmpty()) calls += " " + op + "=" + backend.BackEnd.received(op).size();
        System.out.println("host: back-end calls:" + calls);
        File png = new File(buildDir(), "start.png");
        View root = s.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, which a root that has not been laid out
        // would give.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("host: screen " + bmp.getWidth() + "x" + bmp.getHeight() + " written to " + png);
    }

    /** Runs the main looper and leaves time to the app's background threads for ms milliseconds. */
    private static void settle(long ms) throws InterruptedException {
        // Each round idles the main looper and then sleeps 50 ms, so background threads can post
        // work back.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Fixture.idle();
            Thread.sleep(50);
        }
        // Runs what was posted during the last sleep.
        Fixture.idle();
    }

    private static String text(View v, int id) {
        View t = v.findViewById(id);
        return t instanceof TextView ? ((TextView) t).getText().toString() : "";
    }

    private static String texts(View v) {
        if (v instanceof TextView) return " " + ((TextView) v).getText();
        String s = "";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /** The build directory, from the resource settings Maven wrote for Robolectric. */
    private static File buildDir() throws Exception {
        Properties p = new Properties();
        try (InputStream in = StartHost.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            // A missing resource gives a null stream, and load then throws NullPointerException.
            p.load(in);
        }
        // The resource apk lies in the build directory, so its parent directory is returned.
        return new File(p.getProperty("android_resource_apk")).getParentFile();
    }
}
