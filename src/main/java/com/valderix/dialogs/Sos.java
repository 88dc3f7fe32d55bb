/*
 * A dialog for sending an SOS request. The user toggles the mechanic, police and red cross icons,
 * and the hold circle appears only while at least one is selected. Holding a finger inside the
 * circle starts a ThreadProgress, which adds 5 to progress every 30 ms and draws it on the UI
 * thread; releasing resets it after 150 ms. Once progress exceeds 360, saveAlert shows a message
 * dialog, and sendSos builds one grouped JSON with the service flags and the last known location,
 * queues it as a backup and triggers sending.
 */
package com.valderix.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.tools.CustomCircle;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class Sos extends Dialog {

	/**
	 * Number of service icons currently selected, kept by changeBackground.
	 */
	private int pressed;
	private CustomCircle cCircle;
	private TextView tvTitle;
	/**
	 * Each flag is set to the result of changeBackground on every click of its icon.
	 */
	private boolean ambu,mech,police;
	/**
	 * Volatile because the progress thread and the UI thread both read and write it.
	 */
	private volatile int progress=0;
	/**
	 * False after an alert is sent: no new progress thread starts, and onTouch returns false until
	 * restoreSos sets it back.
	 */
	private boolean touchMode=true;
	/**
	 * Both x and y are tested against this one pair, so the touch area is a square.
	 */
	private int leftTop,rightBottom;
	private ThreadProgress tProgress;
	
	@Override
	public void onDetachedFromWindow() {
		try {
			// Wrapped in try because tProgress stays null if the circle was never pressed.
			tProgress.setcontinueProgress(false);
			tProgress.interrupt();
		} catch (Exception e) {
		}
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	public Sos(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_o_s);
		findViewById(R.id.soSimageViewClose).setOnClickListener(click);
		findViewById(R.id.soSimageViewMechanic).setOnClickListener(click);
		findViewById(R.id.soSimageViewPolice).setOnClickListener(click);
		findViewById(R.id.soSimageViewRedCross).setOnClickListener(click);
		
		tvTitle=(TextView) findViewById(R.id.soStextViewSendAlert);
		cCircle=(CustomCircle) findViewById(R.id.soSRequest);
		cCircle.setCustomCircle(cCMeasures);
		cCircle.setOnTouchListener(touch);
		touchMode = true;
	}
	
	View.OnTouchListener touch=new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction()==MotionEvent.ACTION_DOWN)
			{
				Log.e("", "Touch DOwn");
				Tools.startVibration(getContext(), true);
				// For example, a rect with left 40 and right 200 gives leftTop 50, so a touch
				// counts only when both x and y lie strictly between 50 and 200.
				if(event.getX()>leftTop && event.getY()>leftTop && event.getX()<rightBottom && event.getY()<rightBottom)
				{
					if(touchMode){
						progress+=1;
						// A new thread is started for every press that lands inside the area.
						tProgress=new ThreadProgress();
						tProgress.setcontinueProgress(true);
						tProgress.start();
					}
				}
			}
			if(event.getAction()==MotionEvent.ACTION_UP)
			{
				Log.e("", "REmove Touch");
				Tools.startVibration(getContext(), false);
				// On release, progress is cleared and the thread is stopped; its interrupt draws
				// half of the progress. restoreSos then resets the circle 150 ms later.
				progress=0;
				if(tProgress!=null){
					tProgress.setcontinueProgress(false);
					tProgress.interrupt();
				}
				restoreSos();
			}
			// Returning true consumes the down event, so the matching ACTION_UP reaches this
			// listener.
			return touchMode;
		}
	};
	
	CustomCircle.CustomCircleMeasures cCMeasures=new CustomCircle.CustomCircleMeasures() {
		
		@Override
		public void getMeasurement(RectF rect) {
			// The bounds come from the rect that the circle reports through this callback.
			leftTop=(int) rect.left;
			rightBottom=(int) rect.right;
			// shrink the touchable area on the top-left side
			leftTop=leftTop+leftTop/4;
		}
	};
	
	View.OnClickListener click=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.soSimageViewClose:
				cancel();
				break;
			case R.id.soSimageViewMechanic:
				mech=changeBackground(v);
				break;
			case R.id.soSimageViewPolice:
				police=changeBackground(v);
				break;
			case R.id.soSimageViewRedCross:
				ambu=changeBackground(v);
				break;
			}
			
			// The circle and its title are visible only while pressed is above 0.
			if(pressed>0)
			{
				tvTitle.setVisibility(View.VISIBLE);
				cCircle.setVisibility(View.VISIBLE);
			}else{
				tvTitle.setVisibility(View.INVISIBLE);
				cCircle.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	private boolean changeBackground(View v){
		boolean pressedNow=false;
		// A non-null content description marks an unselected icon. Selecting it clears the
		// description, greys the background, increments pressed and returns true; deselecting
		// reverses each step and returns false.
		if(v.getContentDescription()!=null)
		{
			v.setBackgroundResource(R.color.light_gray);
			v.setContentDescription(null);
			pressed++;
			pressedNow=true;
		}else{
			v.setBackgroundColor(0);
			v.setContentDescription("None");
			pressed--;
		}
		return pressedNow;
	}
	
	private void restoreSos(){
		Timer timer=new Timer();
		timer.schedule(new TimerTask() {
			
			// The Handler is created on the thread that calls restoreSos, the touch listener's UI
			// thread, so the posted reset runs there.
			Handler han=new Handler();
			
			@Override
			public void run() {
				// Cancelling inside the task lets the one-shot Timer thread end.
				timer.cancel();
				han.post(new Runnable() {
					@Override
					public void run() {
						cCircle.setProgress(0);
						progress=0;
						touchMode=true;
					}
				});
			}
		}, 150);
	}
	
	private class ThreadProgress extends Thread{
		
		private volatile boolean conti;
		
		@Override
		public void interrupt() {
			// The override draws half of the current progress and stops the vibration before the
			// real interrupt.
			cCircle.setProgress(progress/2);
			progress=0;
			Tools.startVibration(getContext(), false);
			super.interrupt();
		}
		
		@Override
		public void run() {
			while(conti){
				// Starting from 1, progress passes 360 after 72 steps, about 2.2 seconds of
				// holding.
				progress+=5;
				final int currentProgress=progress;
				try {
					Thread.sleep(30);
				} catch (Exception e) {
				}
				// UI updates are posted only while Start.c is non-null, and it is cast to an
				// Activity.
				if(Start.c!=null)
					((Activity)Start.c).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							cCircle.setProgress(currentProgress);
							// a full circle sends the alert
							if(progress>360)
							{
								touchMode=false;
								saveAlert(getContext());
								interrupt();
								// Ends the loop once the current sleep is over, so the alert is
								// saved once per thread.
								conti=false;
							}
						}
					});
			}
			super.run();
		}
		
		public void setcontinueProgress(boolean conti){
			this.conti=conti;
		}
	}
	
	private void saveAlert(Context c){
		String request="";
		if(mech){
			request= Tools.getStringResources(c,R.string.mechanic)+"\n";
		}
		if(police){
			request+= Tools.getStringResources(c,R.string.police)+"\n";
		}
		if(ambu){
			request+= Tools.getStringResources(c, R.string.red_cross);
		}
		new MotivationMsg(c, Tools.getStringResources(c,R.string.request_sos_title),
				Tools.getStringResources(c,R.string.request_sos_message)+"\n"+
				request
				+"\n"+
				Tools.getStringResources(c,R.string.request_sos_message2)).show();
		// The selections are converted to 0/1 flags for the JSON fields.
		int policeFlag=0;
		int ambuFlag=0;
		int mechFlag=0;
		if(ambu){
			 ambuFlag=1;
		}
		if(police){
			 policeFlag=1;
		}
		if(mech){
			 mechFlag=1;
		}
		GeoPoint gPoint=Tools.getLastKnowGPoint(c);
		sendSos(c,gPoint,ambuFlag,mechFlag,policeFlag);
	}
	
	private void sendSos(Context c, GeoPoint gPoint,int ambu,int mech,int police){
		String driverId="";
		String timeStamp=Tools.getTimeStampInMillis();
		Properties p=Tools.getPropertyFile(c);
		String msg= Tools.getString(c, R.string.driver_required);
		if(mech==1)
		{
			msg+= " "+Tools.getString(c,R.string.mechanic)+",";
		}
		if(police==1)
		{
			msg+= " "+Tools.getString(c,R.string.police)+",";
		}
		if(ambu==1)
		{
			msg+= " "+Tools.getString(c,R.string.red_cross)+",";
		}
		
		// Drops the comma appended after the last service.
		msg=msg.substring(0, msg.length()-1);
		SQLiteDatabase db=ToolsDataBase.initalizeDB(c);
		Cursor row=db.rawQuery("SELECT userId FROM user", null);
		if (row.moveToFirst()) {
			driverId=row.getString(0);
		}
		row.close();
		// Unlike the rest dialog, every data row whose status isn't '0' is included.
		row=db.rawQuery("SELECT idc FROM data WHERE status!='0'", null);
		JSONObject json=null;
		if (row.moveToFirst()) {
			do{
				if(json==null){
					json=Tools.getBasicJSON(driverId
							, row.getString(0), timeStamp, p.getProperty("sosCode")
							, msg);
					try {
						json.put(p.getProperty("SOS_MECHANIC"),mech);
						json.put(p.getProperty("SOS_POLICE"),police);
						json.put(p.getProperty("SOS_AMBULANCE"),ambu);
						// If gPoint is null, the catch writes "0" coordinates and an error text
						// instead.
						json.put("lat", gPoint.getLatitude());
						json.put("lng", gPoint.getLongitude());
					} catch (Exception e) {
						try {
							json.put("lat", "0");
							json.put("lng", "0");
							json.put("error", gPoint+" "+e.getMessage());
						} catch (Exception e1) {
						}
						e.printStackTrace();
					}
				}else{
					try {
						json.getJSONArray("idcs").getJSONObject(0)
						.getJSONArray("idc").put(row.getString(0));
					} catch (Exception e) {
					}
				}
			}while(row.moveToNext());
		}
		if(json!=null)
		{
			// One grouped backup is queued, and only when some row matched.
			Tools.backUp(db, "GROUP", "0", "15", json+"", timeStamp);
		}
		ToolsDataBase.closeAll(row, db);
		Tools.startSendBackup(c, false, null);
	}
	
}
