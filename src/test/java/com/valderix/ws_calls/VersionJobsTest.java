/*
 * Runs Start against BackEnd's version answer. With version 2 on offer, Start's request must
 * contain "1", and <app_name>2.apk must appear in external storage. On the next start, with the
 * package manager told the file is this app with matching signatures, Start opens
 * TutoUnknownSources. The tutorial is then taken to its last page to check that sliding on keeps
 * it there without finishing. The second test checks that a matching version leads to no update
 * call.
 */
package com.valderix.ws_calls;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valderix.Fixture;
import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.orbinetwork_trucking.TutoUnknownSources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

import backend.BackEnd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VersionJobsTest {

    /** Start's resume asks for the version, a newer one is downloaded, the next start shows the tutorial. */
    @Test
    public void newerVersionIsDownloadedAndTheTutorialOpens() throws Exception {
        BackEnd be = BackEnd.start(System.getProperty("user.dir"));
        be.data.put("version", "2");
        BackEnd.clearReceived();
        // The expected file name is app_name followed by the offered version and .apk.
        File apk = new File(Environment.getExternalStorageDirectory(), Fixture.app().getString(R.string.app_name) + "2.apk");
        try {
            Fixture.start();
            Fixture.waitFor(() -> apk.exists());
            assertEquals(1, BackEnd.received("version").size());
            assertTrue(BackEnd.received("version").get(0).contains("\"1\""));

            // The host's package parser: the file is this app, signed like the installed copy.
            ShadowPackageManager pm = shadowOf(Fixture.app().getPackageManager());
            Signature[] sig = {new Signature("0a0b")};
            pm.getInternalMutablePackageInfo(Fixture.app().getPackageName()).signatures = sig;
            PackageInfo archive = new PackageInfo();
            archive.packageName = Fixture.app().getPackageName();
            archive.signatures = sig;
            pm.setPackageArchiveInfo(apk.getAbsolutePath(), archive);

            while (shadowOf(Fixture.app()).getNextStartedActivity() != null) ;
            Start next = Fixture.start();
            Intent tuto = shadowOf(next).getNextStartedActivity();
            assertEquals(TutoUnknownSources.class.getName(), tuto.getComponent().getClassName());
            TutoUnknownSources t = Robolectric.buildActivity(TutoUnknownSources.class, tuto).setup().get();
            // Six pages: the shortcut "6" reaches the last one (the settings prompt) and there is no next.
            t.findViewById(R.id.tUStextViewFast6).performClick();
            Fixture.idle();
            ViewGroup pager = (ViewGroup) t.findViewById(R.id.pager);
            // The pager's child 0 is the page shown. Finding the same view after slideToNext means
            // no further page was added.
            View last = pager.getChildAt(0);
            assertTrue(last instanceof TextView);
            t.slideToNext();
            Fixture.idle();
            assertSame(last, pager.getChildAt(0));
            assertFalse(t.isFinishing());
        } finally {
            // Restored in finally, so a failed assertion leaves neither version 2 nor the file
            // behind for later tests.
            be.data.put("version", "1");
            apk.delete();
        }
    }

    /** The installed version answered by the back-end downloads nothing. */
    @Test
    public void sameVersionDownloadsNothing() {
        BackEnd.start(System.getProperty("user.dir"));
        BackEnd.clearReceived();
        Fixture.start();
        Fixture.waitFor(() -> !BackEnd.received("version").isEmpty());
        // Waiting a second past that delay leaves time for a download to show up as an update
        // call.
        long end = System.currentTimeMillis() + 2500; // a different answer downloads after 1.5 s
        Fixture.waitFor(() -> System.currentTimeMillis() > end);
        assertTrue(BackEnd.received("update").isEmpty());
    }
}
