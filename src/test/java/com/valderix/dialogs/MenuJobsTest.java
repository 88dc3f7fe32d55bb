/*
 * Robolectric tests that drive Start's menu dialog after a login as juan. They cover the profile
 * photo taken through the camera, the landscape setting, the help and connection-check dialogs,
 * and hidden codes typed in the Codes dialog. menu() opens a new menu dialog each time it is
 * called, and code() opens Codes from it and types the digits. Tools.DEBUG is set back to false
 * after each test because code 1739 turns it on.
 */
package com.valderix.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.Button;

import com.valderix.Fixture;
import com.valderix.db.DataBase;
import com.valderix.orbinetwork_trucking.ErrorCtrl;
import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static backend.BackEnd.received;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    /**
     * The activity the helpers act on; it is replaced by Start.act after the orientation change.
     */
    private Start s;

    @After
    public void resetStatics() {
        Tools.DEBUG = false;
    }

    @Test
    public void profilePhotoGoesToTheUserRowAndTheBackEnd() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device: no photo file, no bitmap
        s = Fixture.login("juan", "camion1");
        backend.BackEnd.clearReceived();
        menu().findViewById(R.id.mCimageViewPic).performClick();
        ShadowActivity.IntentForResult cam = shadowOf(s).getNextStartedActivityForResult();
        // the driver backs out of the camera once (no photo): the background queue goes on
        shadowOf(s).receiveResult(cam.intent, Activity.RESULT_CANCELED, null);
        Fixture.idle();
        CountDownLatch next = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this latch counts down only after
        // the tasks queued before it have run; the await proves the cancelled attempt left the
        // queue moving.
        AsyncTask.SERIAL_EXECUTOR.execute(next::countDown);
        assertTrue(next.await(10, TimeUnit.SECONDS));
        menu().findViewById(R.id.mCimageViewPic).performClick();
        cam = shadowOf(s).getNextStartedActivityForResult();
        // The second tap opens the camera again, with an output path in EXTRA_OUTPUT.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        // the camera writes the photo where it was asked to
        File foto = new File(((Uri) cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(foto)) {
            // Writes a 40 by 30 JPEG at quality 90 to that path.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(s).receiveResult(cam.intent, Activity.RESULT_OK, null);
        // Done when the back-end has a profilepic body and the photo file has been deleted.
        Fixture.waitFor(() -> !received("profilepic").isEmpty() && !foto.exists());
        String pic = ToolsDataBase.getField(s, "pic", "user", null);
        assertTrue(received("profilepic").get(0).contains("\"1001\""));
        // Only the first 20 characters of the stored pic are compared with the sent body.
        assertTrue(received("profilepic").get(0).contains(pic.substring(0, 20)));
    }

    @Test
    public void orientationHelpConnectionCheckAndHiddenCodes() {
        s = Fixture.login("juan", "camion1");
        menu().findViewById(R.id.mCradioButtonLandScape).performClick();
        assertEquals("L", Tools.getSharedStr(s, "Info", "Ori"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, s.getRequestedOrientation());
        Fixture.idle();
        // Start.act is read after idling, and the remaining steps use that instance.
        s = (Start) Start.act;
        menu().findViewById(R.id.mCtextViewHelp).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof Help);
        // Only the dialog opens: its Start button tests hosts on the Internet
        menu().findViewById(R.id.mCtextViewCheckInternet).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CheckInternetConnection);

        code("1739");
        assertTrue(Tools.DEBUG);
        code("1937"); // the database copy stays in the app's own folder
        assertTrue(new File(s.getExternalFilesDir(null), "OrbiTruck/" + DataBase.dataBaseName).exists());
        Tools.saveSharedBool(s, "Info", "CF", true);
        code("1111");
        // Code 1111 removes the CF flag, starts ErrorCtrl and finishes Start.
        assertFalse(s.getSharedPreferences("Info", 0).contains("CF"));
        assertEquals(ErrorCtrl.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertTrue(s.isFinishing());
    }

    private Dialog menu() {
        s.findViewById(R.id.fwOimageViewMenu).performClick();
        Fixture.idle();
        // The newest dialog is the menu just opened.
        return ShadowDialog.getLatestDialog();
    }

    /** Long press on Exit opens Codes; the digits are pressed, then the 2 s wait runs out. */
    private void code(String digits) {
        menu().findViewById(R.id.mCtextViewExit).performLongClick();
        Dialog codes = ShadowDialog.getLatestDialog();
        // Each digit is matched by button label among the buttons with ids 0, 1, 3, 7 and 9. For
        // 1739, the buttons labelled 1, 7, 3 and 9 are pressed in turn, and a digit that no label
        // matches is skipped.
        for (char c : digits.toCharArray())
            for (int id : new int[]{R.id.sCbutton0, R.id.sCbutton1, R.id.sCbutton3, R.id.sCbutton7, R.id.sCbutton9})
                if (((Button) codes.findViewById(id)).getText().toString().equals("" + c))
                    codes.findViewById(id).performClick();
        // Returns only once the Codes dialog has closed itself.
        Fixture.waitFor(() -> !codes.isShowing());
    }
}
