/*
 * Shows a translucent keypad dialog that collects taps for a fixed time and then runs a
 * maintenance action chosen by the tapped sequence. Each tap appends the button's text to pressed.
 * onCreate starts a WaitTimer, and its onStop callback passes pressed to checkCode and then
 * cancels the dialog. checkCode matches the whole string exactly, so any other sequence runs no
 * action and only shows the closing toast.
 */
package com.valderix.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.valderix.async.WaitTimer;
import com.valderix.db.DataBase;
import com.valderix.orbinetwork_trucking.ErrorCtrl;
import com.valderix.orbinetwork_trucking.R;
import com.valderix.services.SrvcSpeedCtrl;
import com.valderix.tools.Tools;

import java.io.File;

public class Codes extends Dialog {

	public Codes(@NonNull Activity context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		// An Activity is kept rather than the dialog's Context because checkCode needs it for
		// database and file paths, finishing, and starting activities.
		act = context;
	}

	Activity act;
	/**
	 * It starts empty and is never cleared, so each showing of the dialog reads exactly one
	 * sequence.
	 */
	String pressed = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_combo);

		findViewById(R.id.sCbutton0).setOnClickListener(click);
		findViewById(R.id.sCbutton1).setOnClickListener(click);
		findViewById(R.id.sCbutton2).setOnClickListener(click);
		findViewById(R.id.sCbutton3).setOnClickListener(click);
		findViewById(R.id.sCbutton4).setOnClickListener(click);
		findViewById(R.id.sCbutton5).setOnClickListener(click);
		findViewById(R.id.sCbutton6).setOnClickListener(click);
		findViewById(R.id.sCbutton7).setOnClickListener(click);
		findViewById(R.id.sCbutton9).setOnClickListener(click);
		// There is no submit button; the timer callback alone ends input and acts on whatever was
		// tapped until then.
		new WaitTimer(wTimer, 2).execute();
	}

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.e("Codes", "Text: "+((Button) v).getText().toString());
			// The label text, not the view id, builds the code; for example, labels "1", "9", "3",
			// "7" tapped in that order give "1937".
			pressed += ((Button) v).getText().toString();
		}
	};

	WaitTimer.Finish wTimer = new WaitTimer.Finish() {

		@Override
		public void onStop() {
			Log.e("Codes", "Selection Was: "+pressed);
			checkCode(pressed);
			cancel();
		}
	};


	private void checkCode(String tmp) {
		if(tmp.equals("1937")) {
			File f = act.getDatabasePath(DataBase.dataBaseName);
			// The database file is copied into a subfolder of the app's external files directory,
			// keeping its own file name.
			File dest = new File(act.getExternalFilesDir(null), "OrbiTruck"+File.separator + DataBase.dataBaseName);
			Tools.copyFile(act,f, dest);

			Tools.tos(act, "File Has Been Copy");
		}else if(tmp.equals("1739")) {
			Tools.DEBUG = true;
		}else if(tmp.equals("5500")) {
			new DisplayErrors(getContext(), "movements").show();
		}else if(tmp.equals("9911")) {
			Tools.allowMoving = true;
		}else if(tmp.equals("0000")) {
			Integer.parseInt("Prubas");
		}else if(tmp.equals("1111")) {
			// Removes the CF preference, closes this dialog, then opens ErrorCtrl and finishes the
			// calling activity.
			Tools.deleteSharedPreferencesField(act, "Info", "CF");
			cancel();

			Tools.startActivity(act, new Intent(act, ErrorCtrl.class));
			act.finish();
		}else if(tmp.equals("19650")){
			Tools.stopService(act, SrvcSpeedCtrl.class, getClass());

			Tools.tos(act, "Nooooo, I'll be back");
			Tools.cleanCache(act);
			Tools.deleteDatabase(act);
			Tools.deleteSharedFile(act, "Info");
			Tools.restartAppLast(act);


			// Killing the process ends execution here, so the toast below is never reached in this
			// branch.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		// Runs after every other branch, including when no sequence matched.
		Tools.tos(act, ":) ");
	}

}
