/*
 * A full-screen dialog that lets the driver start and finish a rest period. The rest start time in
 * milliseconds is stored in shared preferences under "Info"/"Rest". A value of 0 means no rest is
 * running, so the dialog offers Start. Otherwise it hides Exit and shows an elapsed timer, which a
 * background thread refreshes on the UI thread once a second. Starting, and confirming a finish
 * through Finish then Ok, each record one event per active data row, queue one grouped JSON backup
 * and trigger sending of backups.
 */
package com.valderix.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valderix.orbinetwork_trucking.R;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import java.util.Properties;

import org.json.JSONObject;

public class Resting extends Dialog {

	TextView tvSub, tvTimer, tvOk, tvFinish, tvCancel, tvExit;
	Activity act;
	/**
	 * Epoch milliseconds when the rest began, read from preferences in init. 0 means no rest is in
	 * progress, and the close handler tests it as below 1.
	 */
	private long start;
	private String title, subTitle;
	/**
	 * Loop condition of the timer thread: set true in onCreate and false in onStop.
	 */
	private boolean focus=false;
	/**
	 * Static, so it is shared by every instance, and onStop interrupts whichever thread was
	 * started last.
	 */
	private static Thread timer;
	
	public Resting(Activity act) {
		super(act, android.R.style.Theme_Translucent_NoTitleBar);
		this.act=act;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dial_rest);
		// Back presses and outside touches don't dismiss the dialog by default; onBackPressed
		// decides what back does.
		setCancelable(false);
		focus=true;
		init();
	}

	private void init(){
		tvSub=(TextView) findViewById(R.id.dRetextViewSub);
		tvTimer=(TextView) findViewById(R.id.dRetextViewTime);
		tvOk=(TextView) findViewById(R.id.dRetextViewOk);
		tvFinish=(TextView) findViewById(R.id.dRetextViewFinish);
		tvCancel=(TextView) findViewById(R.id.dRetextViewCancel);
		tvExit=(TextView) findViewById(R.id.dRetextViewExitt);
		
		tvOk.setOnClickListener(click);
		tvFinish.setOnClickListener(click);
		tvCancel.setOnClickListener(click);
		tvExit.setOnClickListener(click);
		findViewById(R.id.dRimageViewClose).setOnClickListener(click);
		
		title=getContext().getString(R.string.rest_time);
		subTitle=getContext().getString(R.string.confirm_rest_finish);
		// Reading the stored start lets a reopened dialog resume a rest begun earlier.
		start=Tools.getShared(act, "Info", "Rest");
		
		if(start==0)
		{
			tvSub.setText(Tools.getString(act, R.string.confirm_rest_start));
			tvFinish.setText(Tools.getString(act, R.string.start));
		}else{
			// While resting, Exit is hidden so leaving has to go through the finish confirmation.
			tvExit.setVisibility(View.GONE);
			runTimer();
		}
	}

	View.OnClickListener click=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.dRetextViewFinish:
				// The mode is read from the button label, so the label set in init or start()
				// chooses between starting and confirming.
				if(tvFinish.getText().equals(Tools.getString(act, R.string.start)))
				{
					start();
				}else{
					// Swaps Finish for the Ok/Cancel confirmation pair.
					v.setVisibility(View.GONE);
					tvSub.setText(act.getResources().getString(R.string.confirm_rest_finish));
					tvCancel.setVisibility(View.VISIBLE);
					tvOk.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.dRetextViewExitt:
			case R.id.dRimageViewClose:
				if(start<1)
				{
					cancel();
				}else{
					// While resting, closing acts like Finish, whose label is then the finish
					// string, so it opens the confirmation.
					tvFinish.performClick();
				}
				break;
			case R.id.dRetextViewCancel:
				v.setVisibility(View.GONE);
				tvOk.setVisibility(View.GONE);
				tvFinish.setVisibility(View.VISIBLE);
				tvSub.setText(title);
				break;
			case R.id.dRetextViewOk:
				// The preference is cleared before the database work, so the rest counts as ended
				// even if that work throws.
				Tools.deleteSharedPreferencesField(getContext(), "Info", "Rest");
				try {
					Properties p=Tools.getPropertyFile(getContext());
					String driverId="";
					String timeStamp=Tools.getTimeStampInMillis();
					SQLiteDatabase db=ToolsDataBase.initalizeDB(getContext());
					Cursor row=db.rawQuery("SELECT userId FROM user", null);
					JSONObject json=null;
					if (row.moveToFirst()) {
						driverId=row.getString(0);
					}
					ToolsDataBase.closeAll(row, null);
					// Status is cast to an integer and must be strictly between 2 and 11: "5"
					// matches, while "2" and "11" don't.
					row=db.rawQuery("SELECT idc FROM data WHERE CAST(status AS INTEGER)>? AND CAST(status AS INTEGER)<?", new String[]{"2","11"});
					if (row.moveToFirst()) {
						do{
							// The first row builds the JSON, and later rows append their idc to
							// idcs[0].idc, so one backup covers all rows. Each row still gets its
							// own saveEvent.
							if(json==null){
								json=Tools.getBasicJSON(driverId
										, row.getString(0), timeStamp, p.getProperty("restFinish")
										, "Descanso finalizado");
								json.put("tiempo",tvTimer.getText().toString());
							}else{
								try {
									json.getJSONArray("idcs").getJSONObject(0)
									.getJSONArray("idc").put(row.getString(0));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							Tools.saveEvent(db, driverId, row.getString(0), p.getProperty("restFinish"), tvTimer.getText().toString(), timeStamp);
						}while(row.moveToNext());
					}
					if(json!=null)
					{
						// Skipped when no row matched, so nothing is queued.
						Tools.backUp(db, "GROUP", "0", "15", json+"", timeStamp);
					}
					ToolsDataBase.closeAll(row, db);
				} catch (Exception e) {
				}
				// Runs even when the database block threw.
				Tools.startSendBackup(act, false, null);
				cancel();
				break;
			}
		}
	};
	
	Runnable run=new Runnable() {
		
		@Override
		public void run() {
			while(focus){
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// For example, a rest started at 10:00:00 and checked at 10:05:30 gives
						// 330000 ms for convertMillisToTime.
						long time=System.currentTimeMillis()-start;
						String timeStr=Tools.convertMillisToTime(time);
						tvTimer.setText(timeStr);
					}
				});
				try {
					// onStop clears focus and then interrupts, which cuts this sleep short so the
					// loop exits promptly.
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
		}
	};
	
	private void runTimer(){
		// Backups are sent both when a running rest is resumed and when a new one starts.
		Tools.startSendBackup(act, false, null);
		timer=new Thread(run);
		timer.start();
	}
	
	private void start(){
		tvExit.setVisibility(View.GONE);
		tvSub.setText(Tools.getString(act, R.string.rest_time));
		tvFinish.setText(Tools.getString(act, R.string.finish));
		// Set before the database work so that the value saved below exists even if that work
		// fails.
		start=System.currentTimeMillis();
		try {
			Properties p=Tools.getPropertyFile(getContext());
			String driverId="";
			String timeStamp=Tools.getTimeStampInMillis();
			SQLiteDatabase db=ToolsDataBase.initalizeDB(getContext());
			JSONObject json=null;
			Cursor row=db.rawQuery("SELECT userId FROM user", null);
			if (row.moveToFirst()) {
				driverId=row.getString(0);
			}
			ToolsDataBase.closeAll(row, null);
			row=db.rawQuery("SELECT idc FROM data WHERE CAST(status AS INTEGER)>? AND CAST(status AS INTEGER)<?", new String[]{"2","11"});
			if (row.moveToFirst()) {
				do{
					if(json==null){
						json=Tools.getBasicJSON(driverId
								, row.getString(0), timeStamp, p.getProperty("restStart")
								, "Descanso iniciado");
					}else{
						try {
							json.getJSONArray("idcs").getJSONObject(0)
							.getJSONArray("idc").put(row.getString(0));
						} catch (Exception e) {
						}
					}
					Tools.saveEvent(db, driverId, row.getString(0), p.getProperty("restStart"), "Descanso iniciado", timeStamp);
				}while(row.moveToNext());
			}
			if(json!=null)
			{
				Tools.backUp(db, "GROUP", "0", "15", json+"", timeStamp);
			}
			ToolsDataBase.closeAll(row, db);
		} catch (Exception e) {
		}
		// Persisted so that the next opening of the dialog resumes the timer.
		Tools.saveShared(act, "Info", "Rest", start);
		runTimer();
	}

	private String[] getJsonR(){
		String[] array=new String[2];
		return array;
	}

	@Override
	protected void onStop() {
		// Cleared before the interrupt so the woken loop sees false and ends.
		focus=false;
		if(timer!=null && timer.isAlive())
		{
			timer.interrupt();
		}
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		// Without a running rest, back closes the dialog. Otherwise it toggles between the timer
		// view and the Ok/Cancel confirmation, just as the Finish and Cancel buttons do.
		if(start==0)
		{
			cancel();
		}else{
			if(tvFinish.getVisibility()==View.VISIBLE)
			{
				tvCancel.setVisibility(View.VISIBLE);
				tvOk.setVisibility(View.VISIBLE);
				tvSub.setText(subTitle);
				tvFinish.setVisibility(View.GONE);
			}else{
				tvCancel.setVisibility(View.GONE);
				tvOk.setVisibility(View.GONE);
				tvSub.setText(title);
				tvFinish.setVisibility(View.VISIBLE);
			}
		}
	}
}
