package com.valderix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.ws_calls.WsCallLogin;

/**
 * Login screen shown by Start.checkState while no driver is stored. The button runs WsCallLogin,
 * which answers through the static restoreFields (failed login) or seeHome (success).
 */
public class FrgLogin extends Fragment {

    /**
     * Static so that WsCallLogin can reach the form once the call ends.
     */
    private static EditText etUser, etPass;
    private static Button btnLogin;
    private static ProgressBar pBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view replaces the static references, so WsCallLogin's callbacks always reach
        // the form created last.
        View v = inflater.inflate(R.layout.frg_login, container, false);
        etUser = (EditText) v.findViewById(R.id.FLeditTextUser);
        etPass = (EditText) v.findViewById(R.id.FLeditTextPass);
        btnLogin = (Button) v.findViewById(R.id.FLbuttonLogin);
        pBar = (ProgressBar) v.findViewById(R.id.FLprogressBar);
        btnLogin.setOnClickListener(click);
        return v;
    }

    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The form stays disabled until WsCallLogin answers, so only one login runs at a time.
            setFormEnabled(false);
            // The user name is trimmed, but the password is sent exactly as typed.
            new WsCallLogin(getActivity(), etUser.getText().toString().trim(), etPass.getText().toString()).execute();
        }
    };

    /**
     * The progress bar is visible exactly while the form is disabled.
     */
    private static void setFormEnabled(boolean enabled) {
        etUser.setEnabled(enabled);
        etPass.setEnabled(enabled);
        btnLogin.setEnabled(enabled);
        pBar.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    /**
     * Re-enables the form after a failed login; the password is always cleared, the user name
     * only when keepUser is false (unknown user).
     */
    public static void restoreFields(boolean keepUser) {
        // There is nothing to restore when the form was never created.
        if (etUser == null)
            return;
        if (!keepUser)
            etUser.setText("");
        etPass.setText("");
        setFormEnabled(true);
    }

    /**
     * After a successful login Start.checkState picks the home screen for the stored driver.
     */
    public static void seeHome(Context c) {
        if (etUser != null) {
            // The keyboard is hidden through the field's window before checkState replaces the
            // screen.
            InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(etUser.getWindowToken(), 0);
        }
        Start.checkState();
    }
}
