/*
 * Robolectric tests of the login fragment's two failure paths: an unknown user and a reply that is
 * not JSON.
 */
package com.valderix.fragments;

import android.widget.EditText;

import com.valderix.Fixture;
import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.tools.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Properties;

import backend.BackEnd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FrgLoginTest {

    @Test
    public void unknownUserClearsTheForm() {
        Start s = Fixture.login("nobody", "x");
        // The user field is emptied after the failed login.
        assertEquals("", ((EditText) s.findViewById(R.id.FLeditTextUser)).getText().toString());
    }

    /** A login reply that is not JSON ("1.0.0", from the version call) shows its error, not "user not valid". */
    @Test
    public void unreadableReplyShowsItsErrorNotAnInvalidUser() throws Exception {
        Tools.saveSharedBool(Fixture.app(), "Info", "UPDApp", true); // no version check meanwhile
        BackEnd be = BackEnd.start(System.getProperty("user.dir"));
        Properties p = Tools.getPropertyFile(Fixture.app());
        String login = p.getProperty("LOGIN");
        // The login path is pointed at the version path, so the login reply is the version string.
        p.setProperty("LOGIN", p.getProperty("VERSION"));
        be.data.put("version", "1.0.0");
        try {
            Fixture.login("juan", "camion1");
            String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            // The alert's message names the JSONException from reading the reply.
            assertTrue(msg, msg.contains("JSONException"));
        } finally {
            p.setProperty("LOGIN", login);
            be.data.put("version", "1");
        }
    }
}
