package com.valderix.fragments;

import android.widget.EditText;

import com.valderix.Fixture;
import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FrgLoginTest {

    @Test
    public void unknownUserClearsTheForm() {
        Start s = Fixture.login("nobody", "x");
        assertEquals("", ((EditText) s.findViewById(R.id.FLeditTextUser)).getText().toString());
    }
}
