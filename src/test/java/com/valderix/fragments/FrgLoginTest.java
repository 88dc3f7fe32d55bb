package com.valderix.fragments;

import android.os.Looper;
import android.widget.EditText;

import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.tools.ToolsDataBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FrgLoginTest {

    private Start s;

    @Test
    public void loginAnswersNouNopAndOk() throws Exception {
        backend.BackEnd.start(System.getProperty("user.dir"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.CAMERA");
        s = Robolectric.buildActivity(Start.class).setup().get();
        assertEquals("", login("nobody", "x"));
        assertEquals("juan", login("juan", "wrong"));
        assertEquals("", field(R.id.FLeditTextPass).getText().toString());
        assertNull(login("juan", "camion1"));
        assertEquals("1001", ToolsDataBase.getDriverId(s));
    }

    private EditText field(int id) {
        return (EditText) s.findViewById(id);
    }

    private String login(String user, String pass) throws Exception {
        field(R.id.FLeditTextUser).setText(user);
        field(R.id.FLeditTextPass).setText(pass);
        s.findViewById(R.id.FLbuttonLogin).performClick();
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            EditText u = field(R.id.FLeditTextUser);
            if (u == null || u.isEnabled()) return u == null ? null : u.getText().toString();
        }
        throw new AssertionError();
    }
}
