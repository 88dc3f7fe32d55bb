/*
 * Checks that ErrorCtrl, started with crash flags in the Info preferences, removes CF and CCX and
 * then launches Start. The activity finishes on its own, so the test polls up to 200 times,
 * sleeping 50 ms and running the main looper each time (about ten seconds at most).
 */
package com.valderix.orbinetwork_trucking;

import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ErrorCtrlTest {

    @Test
    public void repairClearsCrashStateAndRestarts() throws Exception {
        SharedPreferences info = RuntimeEnvironment.getApplication().getSharedPreferences("Info", 0);
        // commit writes synchronously, so the values are stored before the activity reads them.
        info.edit().putBoolean("CF", true).putInt("CCX", 3).commit();
        ErrorCtrl ec = Robolectric.buildActivity(ErrorCtrl.class).setup().get();
        for (int i = 0; i < 200 && !ec.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(info.contains("CF"));
        assertFalse(info.contains("CCX"));
        assertEquals(Start.class.getName(), shadowOf(ec).getNextStartedActivity().getComponent().getClassName());
    }
}
