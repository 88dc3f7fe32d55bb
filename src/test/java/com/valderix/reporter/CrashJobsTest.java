/*
 * Drives the app's default uncaught-exception handler with an IllegalStateException and checks
 * what follows: a backup row with idDriver 'ERR' and statusCode '15' holding the message, the CCX
 * counter in the Info preferences, and which activity gets started. crash captures the handler,
 * makes its exit call throw, runs it and then puts things back. errRows counts the backup rows
 * that match. The first test then restarts Start and waits until the row is gone and BackEnd's
 * errors endpoint has received it.
 */
package com.valderix.reporter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valderix.Fixture;
import com.valderix.orbinetwork_trucking.ErrorCtrl;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.tools.ToolsDataBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;

import backend.BackEnd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashJobsTest {

    /** Runs the installed crash handler; its System.exit(2) is stopped so the test JVM lives on. */
    @SuppressWarnings("removal")
    private static void crash(String what) {
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        // checkPermission is left empty so that every other permission check passes. Only exit is
        // refused, by throwing a SecurityException whose message carries the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        while (shadowOf(Fixture.app()).getNextStartedActivity() != null) ;
        try {
            h.uncaughtException(Thread.currentThread(), new IllegalStateException(what));
            // Reached only if the handler returned without calling exit.
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 2", e.getMessage());
        } finally {
            System.setSecurityManager(null);
            // Reinstalls the captured handler as the default, so a later crash call reads the same
            // one.
            Thread.setDefaultUncaughtExceptionHandler(h);
        }
    }

    private static int errRows(String what) {
        SQLiteDatabase db = ToolsDataBase.initalizeDB(Fixture.app());
        // The % on both sides lets the crash text sit anywhere inside the stored message.
        Cursor c = db.rawQuery("SELECT count(*) FROM backup WHERE idDriver='ERR' AND statusCode='15' AND message LIKE ?",
                new String[]{"%" + what + "%"});
        c.moveToFirst();
        int n = c.getInt(0);
        ToolsDataBase.closeAll(c, db);
        return n;
    }

    /** Start's handler backs the crash up, counts it and restarts Start; the restarted Start uploads it. */
    @Test
    public void crashIsBackedUpStartRestartsAndErrorIsSent() {
        SharedPreferences info = Fixture.app().getSharedPreferences("Info", 0);
        Start s = Fixture.start();
        crash("boom1");
        assertEquals(1, errRows("boom1"));
        assertEquals(1, info.getInt("CCX", 0));
        Intent restart = shadowOf(Fixture.app()).getNextStartedActivity();
        assertEquals(Start.class.getName(), restart.getComponent().getClassName());

        BackEnd.clearReceived();
        Robolectric.buildActivity(Start.class, restart).setup();
        // The row disappears once the restarted Start has uploaded it. waitFor polls until then.
        Fixture.waitFor(() -> errRows("boom1") == 0);
        assertEquals(1, BackEnd.received("errors").size());
        assertTrue(BackEnd.received("errors").get(0).contains("boom1"));
    }

    /** After three counted crashes Repo's handler opens ErrorCtrl instead of restarting. */
    @Test
    public void fourthCrashOpensErrorCtrl() {
        SharedPreferences info = Fixture.app().getSharedPreferences("Info", 0);
        // Presets three counted crashes, then runs the application's onCreate again so the handler
        // it installs starts from that count.
        info.edit().putInt("CCX", 3).commit();
        Fixture.app().onCreate();
        crash("boom4");
        assertEquals(1, errRows("boom4"));
        // The count stays at 3. This crash is backed up but not counted, and ErrorCtrl is started
        // in place of Start.
        assertEquals(3, info.getInt("CCX", 0));
        assertEquals(ErrorCtrl.class.getName(), shadowOf(Fixture.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
