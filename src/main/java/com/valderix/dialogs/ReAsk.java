/*
 * Non-cancelable dialog whose rationale flag picks its options. When true, it adds rationale text
 * to the title and shows a link to settings. When false, it shows an ask-again option. Exit is
 * always present. Ask-again dismisses while exit cancels, so the owner can tell them apart by
 * which listener fires.
 */
package com.valderix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valderix.orbinetwork_trucking.R;
import com.valderix.tools.Tools;

public class ReAsk extends Dialog {

	private boolean rationale = false;
    public ReAsk(Context context,boolean rationale){
        super(context);
        this.rationale=rationale;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dial_reask);
        // True shows the settings link and hides ask-again; false does the reverse.
        if(rationale){
			((TextView)findViewById(R.id.dRtextViewTitle)).append(" "+getContext().getString(R.string.request_rationale));
			findViewById(R.id.dRtextViewGoSettings).setVisibility(View.VISIBLE);
			findViewById(R.id.dRtextView3ReAsk).setVisibility(View.GONE);
		}else{
			findViewById(R.id.dRtextViewGoSettings).setVisibility(View.GONE);
			findViewById(R.id.dRtextView3ReAsk).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.dRtextViewGoSettings).setOnClickListener(click);
        findViewById(R.id.dRtextViewExit).setOnClickListener(click);
        findViewById(R.id.dRtextView3ReAsk).setOnClickListener(click);
        // Back and outside touches can't close the dialog; only its buttons can.
        setCancelable(false);
    }

    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        	switch(v.getId()){
				case R.id.dRtextViewGoSettings:
					// Opening settings leaves this dialog showing.
					Tools.openSettings(getContext());
					break;
				case R.id.dRtextView3ReAsk:
					// dismiss() fires only the dismiss listener, while cancel() below also fires
					// the cancel listener. This is what separates re-ask from exit.
					dismiss();
					break;
        		case R.id.dRtextViewExit:
        			cancel();
        			break;
        	}
        }
    };
}
