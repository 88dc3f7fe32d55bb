/*
 * Robolectric tests of FragmentNotifications, the chat of an order, and of
 * LoadNotificationToScreen, which fills its message list. Messages and a camera photo must reach
 * the back-end as events. A fast location while chatting must keep a single speed dialog, and
 * leaving the chat must unregister its location receiver. A row that fails to build must add
 * nothing to the list.
 */
package com.valderix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.valderix.Fixture;
import com.valderix.dialogs.MotivationMsg;
import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.tools.LoadNotificationToScreen;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    @Test
    public void commentAndPhotoReachTheBackEnd() throws Exception {
        Fixture.login("juan", "camion1");
        // Waits until order 50101's row exists locally; getField gives breakThis while no row
        // matches.
        Fixture.waitFor(() -> !"breakThis".equals(ToolsDataBase.getField(Fixture.app(), "id", "data", "idc='50101'")));
        ToolsDataBase.updateTable(Fixture.app(), "data", "SET status='3' WHERE idc='50101'");
        // A fresh Start is built and set up after the status change.
        ActivityController<Start> ac = Robolectric.buildActivity(Start.class).setup();
        Start s = ac.get();
        Fixture.idle();
        backend.BackEnd.clearReceived();
        // The local row id of 50101 is stored under Info/Item before the chat opens.
        Tools.saveShared(s, "Info", "Item", ToolsDataBase.getField(s, "id", "data", "idc='50101'"));
        Start.startFragmentChange(new FragmentNotifications(), true); // as the event icon of FragmentSign does
        Fixture.idle();

        ((EditText) s.findViewById(R.id.fNeditTextMsg)).setText("Llego en diez minutos");
        s.findViewById(R.id.fNImageView).performClick();
        Fixture.idle();
        assertEquals("50101", ToolsDataBase.getField(s, "idc", "events", "data LIKE '%diez minutos%'"));
        Fixture.waitFor(() -> backend.BackEnd.received("events").toString().contains("Llego en diez minutos"));

        // back from the camera (request 123) with a photo in Evidence.jpg
        File f = new File(Environment.getExternalStorageDirectory(), "Evidence.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Request 123 with RESULT_OK and a null data intent; only the file carries the photo.
        shadowOf(s).callOnActivityResult(123, Activity.RESULT_OK, null);
        ac.pause().resume();
        // The photo event has statusCode 34, and once it is sent, Evidence.jpg is gone.
        Fixture.waitFor(() -> backend.BackEnd.received("events").toString().contains("\"statusCode\":\"34\""));
        assertFalse(f.exists());
    }

    @Test
    public void fastDrivingKeepsOneSpeedDialogAndLeavingTheChatEndsItsReceiver() {
        Fixture.login("juan", "camion1");
        Fixture.waitFor(() -> !"breakThis".equals(ToolsDataBase.getField(Fixture.app(), "id", "data", "idc='50101'")));
        ActivityController<Start> ac = Robolectric.buildActivity(Start.class).setup();
        Start s = ac.get();
        Fixture.idle();
        Tools.saveShared(s, "Info", "Item", ToolsDataBase.getField(s, "id", "data", "idc='50101'"));
        Start.startFragmentChange(new FragmentNotifications(), true);
        Fixture.idle();
        assertTrue(Fixture.top(s) instanceof FragmentNotifications);

        Location fast = Fixture.gps(20.6, -103.4);
        // 5 m/s is about 18 km/h.
        fast.setSpeed(5); // m/s
        // The fix goes as the Loca extra of a wait.for.locations broadcast.
        Intent speed = new Intent("wait.for.locations").putExtra("Loca", fast);
        s.sendBroadcast(speed);
        Fixture.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        s.sendBroadcast(speed); // still fast
        Fixture.idle();
        // The first fix's dialog is a MotivationMsg and is still showing after the second fix.
        assertTrue(d instanceof MotivationMsg && d.isShowing());

        ac.pause().resume(); // Start shows the map again in place of the chat
        Fixture.idle();
        assertFalse(Fixture.top(s) instanceof FragmentNotifications);
        // No receiver left for the action may be an inner class of FragmentNotifications, so its
        // own receiver was unregistered.
        for (BroadcastReceiver r : shadowOf(Fixture.app()).getReceiversForIntent(speed))
            assertNotEquals(FragmentNotifications.class, r.getClass().getEnclosingClass());
    }

    @Test
    public void aRowThatCannotBeShownDoesNotRepeatThePhoto() throws Exception {
        // an event whose time is not a number: its row fails to build and is dropped
        Tools.saveEvent(Fixture.app(), "7", "50101", "3", "Hola", "");
        LinearLayout list = new LinearLayout(Fixture.app());
        new LoadNotificationToScreen(Fixture.app(), list, new ScrollView(Fixture.app()), "50101",
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        Fixture.idle();
        // One child only: the failing row adds no view, and the photo is not shown twice.
        assertEquals(1, list.getChildCount());
    }
}
