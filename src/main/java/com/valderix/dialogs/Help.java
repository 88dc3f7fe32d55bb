/*
 * Shows the help layout as a translucent full-screen dialog. It closes either from its close image
 * or as soon as its window loses focus.
 */
package com.valderix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.valderix.orbinetwork_trucking.R;

public class Help extends Dialog {


    public Help(@NonNull Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus, for example when another window comes to the front, cancels the dialog
        // instead of leaving it open behind.
        if (!hasFocus)
            cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        findViewById(R.id.HimageViewClose).setOnClickListener(click);
    }

    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Every view using this listener closes the dialog, so no id check is needed.
            Help.this.cancel();
        }
    };
}
