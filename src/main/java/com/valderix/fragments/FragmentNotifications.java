/*
 * Shows the comment thread for the current task and lets the driver add a typed comment or a
 * picture, both queued for sending. onCreateView binds the views and collapses the update bar.
 * onResume then reads the task id from shared preferences, picks up any picture left in
 * Evidence.jpg on external storage, and fills the thread and header from the local database.
 * Context, layouts, scroll view, task id and touch counters are static, so the static callbacks
 * and msgArriveUpdateLayout reach the most recently created view from outside an instance. A
 * location receiver registered between onResume and onPause shows a dialog while the reported
 * speed is high.
 */
package com.valderix.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valderix.async.GetDistance;
import com.valderix.async.SendPicture;
import com.valderix.dialogs.Cam;
import com.valderix.dialogs.MotivationMsg;
import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.tools.CameraCtrl;
import com.valderix.tools.LoadNotificationToScreen;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;
import com.valderix.ws_calls.SendBackup;
import com.valderix.ws_calls.WsTruckEvent;

import java.io.File;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class FragmentNotifications extends Fragment {
	/**
	 * Set on each resume to whether a pending picture file was found.
	 */
	private boolean loadPicture=false;

	EditText etMsg;
	/**
	 * Task id read from the "Info"/"Item" preference on every resume; static so the static
	 * callbacks query the same task.
	 */
	public static String taskId;
	ImageView img;
	/**
	 * Last decoded picture, handed to the thread loader and to SendPicture; null until a picture
	 * file has been processed.
	 */
	private Bitmap bm;
	private Cam cam;
	/**
	 * Full measured height of the update bar, taken once in initFields; the pull distance is
	 * capped at this value.
	 */
	private static int heightUpdate;
	private static LinearLayout lLayout;
	private static LinearLayout lLayoutUpdate;
	private static Context c;
	private static boolean starting=true;
	/**
	 * True when the current task exists in the database; it decides whether a typed comment is
	 * saved for this task alone or for every started task.
	 */
	public static boolean oneComment=false;



	/**
	 * update allows one send per touch gesture; updateStart records that a send began, so
	 * ACTION_UP leaves the bar open.
	 */
	private static boolean updateStart, update;
	private static ScrollView sView;
	TextView tvCode, tvTrailer, tvPlates;
	private CameraCtrl camCtrl;
	/**
	 * firstClick is the raw Y where the pull began, with 0 meaning not yet captured; increase is
	 * how far the finger has since moved up.
	 */
	private static int firstClick=0, increase=0;
	private LoadNotificationToScreen loadNotiToScreen;
	/**
	 * Speed warning dialog; non-null while it exists, so the receiver opens at most one at a time.
	 */
	private MotivationMsg dial;

	@Override
	public void onResume() {
		taskId=Tools.getSharedPreferencesEdit(getActivity(), "Info",
				"Item");

		// The result selects the saving path in clickImg.
		oneComment = ToolsDataBase.isTaskInside(getContext(), "AND id='"+taskId+"';");
		starting = false;

		getActivity().registerReceiver(locationChange, new IntentFilter("wait.for.locations"));
		// A picture taken elsewhere is handed over through this fixed file; loadNewPicture
		// decodes, sends and deletes it, so each picture is processed once.
		File f= new File( Environment.getExternalStorageDirectory()+File.separator+"Evidence.jpg");

		if(f.exists()){
			loadPicture=true;
			loadNewPicture(f);
		} else if(!f.exists()){
			loadPicture=false;
		}

		// The id "denied" pops this fragment straight away instead of loading records.
		if(taskId.equals("denied")){
			getActivity().getSupportFragmentManager().popBackStackImmediate();
		} else{
			loadRecords(taskId);
		}

		super.onResume();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		c=getActivity();
		starting=true;
		View v = inflater.inflate(R.layout.frg_notificate, container, false);
		initFields(v);

		return v;
	}

	private void initFields(View v){
		lLayout=(LinearLayout) v.findViewById(R.id.fNlinearLayoutMsg);
		lLayoutUpdate=(LinearLayout) v.findViewById(R.id.fNlinearLayoutUpdate);

		etMsg=(EditText) v.findViewById(R.id.fNeditTextMsg);
		img=(ImageView) v.findViewById(R.id.fNImageView);
		sView=(ScrollView) v.findViewById(R.id.fNscrollView);
		etMsg.addTextChangedListener(txtWatcher);
		tvTrailer=(TextView) v.findViewById(R.id.fNtextViewTrailer);
		tvCode=(TextView) v.findViewById(R.id.fNtextViewCode);
		tvPlates=(TextView) v.findViewById(R.id.fNtextViewplates);
		img.setOnClickListener(clickImg);

		ToolsDataBase.getCount(c, "backup");

		//Measure the full height of the update bar, then hide it
		lLayoutUpdate.measure(0, 0);
		heightUpdate=lLayoutUpdate.getMeasuredHeight();
		Tools.setLayoutHeight(lLayoutUpdate, 0);
	}

	private void loadRecords(String id){

		Log.e("FrgNotifications","LoadingREcords Start id: "+id+" ONE:"+ oneComment+" BM: "+bm);
		// idc links the task row in data to its rows in events and backup.
		String idc=ToolsDataBase.getField(getActivity(), "idc", "data",
				"id='"+id+"'");


		//LoadStoredNotifications
		if(loadNotiToScreen==null||(loadNotiToScreen!=null&&loadNotiToScreen.getStatus()!=AsyncTask.Status.RUNNING)){
			// A new loader is built only when none is running, so quick repeated resumes do not
			// start two loaders filling the same layout.
			loadNotiToScreen=new LoadNotificationToScreen(getActivity(), lLayout, sView, idc, bm);
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
				// From Honeycomb on, plain execute() runs tasks one after another, so the thread
				// pool is chosen to let this load run alongside uploads.
				loadNotiToScreen.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else{
				loadNotiToScreen.execute();
			}

		}

		String vehicleInfo=ToolsDataBase.getField(getActivity(), "vehicleInfo", "data",
				"id='"+id+"'");
		String orderInfo=ToolsDataBase.getField(getActivity(), "orderInfo", "data",
				"id='"+id+"'");

		// Only the last entry of the vehicleInfo array supplies the code, and orderInfo gives the
		// po. Any parse error, including an empty array, leaves the header texts as they were.
		try {
			JSONArray jArray=new JSONArray(vehicleInfo);
			JSONObject json=jArray.getJSONObject(jArray.length()-1);

			JSONObject jsonOrderInfo=new JSONObject(orderInfo);

			tvCode.setText(json.getString("code"));
			tvTrailer.setText(jsonOrderInfo.getString("po"));
			tvPlates.setVisibility(View.GONE);
		} catch(Exception e) {
		}

	}
	//Pull-to-update touch listener for the scrollview
	static View.OnTouchListener touch=new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Pulling works only near the bottom. total is the largest possible scrollY, and one
			// bar height of slack is allowed: a 1500 px child in a 1000 px view with an 80 px bar
			// gives total 500, so scrollY must be at least 420.
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:{
				increase=0;
				int total=(((ScrollView)v).getChildAt(0).getMeasuredHeight()-v.getMeasuredHeight());
				if(v.getScrollY()>=(total-lLayoutUpdate.getMeasuredHeight())){

					firstClick=(int)event.getRawY();
				}
				update=true;
				updateStart=false;
			} break;

			case MotionEvent.ACTION_MOVE:{
				int total=(((ScrollView)v).getChildAt(0).getMeasuredHeight()-v.getMeasuredHeight());
				if(v.getScrollY()>=(total-lLayoutUpdate.getMeasuredHeight())){

					if(firstClick==0){
						firstClick=(int)event.getRawY();
					}
					// Example: with a pull starting at raw Y 900 and a finger now at 850, increase
					// is 50 and the bar opens 50 px. Once raw Y falls below 820 (with heightUpdate
					// 80), the bar stays at 80 and a send starts.
					increase=firstClick-(int)event.getRawY();
					if(increase<=heightUpdate){
						if(increase>0){
							Tools.setLayoutHeight(lLayoutUpdate, increase);
						}
						updateStart=false;
					} else if(increase>heightUpdate){
						Tools.setLayoutHeight(lLayoutUpdate, heightUpdate);
						// update is cleared after the first trigger, so one gesture sends pending
						// data at most once.
						if(update){
							GeoPoint gPoint=Tools.getLastKnowGPoint(c);
							// Without a last known position nothing is sent; the user is asked to
							// wait for GPS and the bar closes.
							if(gPoint==null){
								Tools.tos(c, Tools.getString(c, R.string.wait_gps_needed));
								Tools.setLayoutHeight(lLayoutUpdate, 0);
							} else{
								Tools.sendPedingData(c, false, oBSend, gPoint, oFinish, false);
							}
							update=false;
							updateStart=true;
						}
					}
				} else{
					Tools.setLayoutHeight(lLayoutUpdate, 0);
				}
			} break;

			case MotionEvent.ACTION_UP:{
				Tools.setLayoutHeight(lLayoutUpdate, heightUpdate);
				increase=0;
				// If no send started during the gesture, the bar closes; otherwise it stays open
				// until checkUpdateToLayout hides it.
				if(!updateStart){
					Tools.setLayoutHeight(lLayoutUpdate, 0);
				}

				// Resetting to 0 lets the next ACTION_MOVE capture a fresh starting point.
				firstClick=0;
			} break;
			}
			// Returning false leaves normal scrolling to the ScrollView.
			return false;
		}
	};

	/**
	 * Callback shared by sendPedingData, SendPicture and Cam; both progress and completion refresh
	 * the message icons.
	 */
	static SendBackup.OnBackupSend oBSend=new SendBackup.OnBackupSend(){

		@Override
		public void updateLayout(boolean update) {
			FragmentNotifications.checkUpdateToLayout(update);
		}

		@Override
		public void onFinish() {
			FragmentNotifications.checkUpdateToLayout(true);
		}
	};

	static WsTruckEvent.OnBackupSend oBSendT=new WsTruckEvent.OnBackupSend(){

		@Override
		public void updateLayout(boolean update) {
			FragmentNotifications.checkUpdateToLayout(update);
		}

	};

	/**
	 * Called when pending data cannot be sent: a toast is shown and the bar closes.
	 */
	static GetDistance.OnFinish oFinish=new GetDistance.OnFinish(){

	@Override
	public void hasError() {
		Tools.tos(c, Tools.getString(c, R.string.unable_to_send_backup));
		Tools.setLayoutHeight(lLayoutUpdate, 0);
	}

};

	//Refreshes the sync icon of every shown message, then hides the update bar
	private static void checkUpdateToLayout(boolean update){

		if(update){
			String idc=ToolsDataBase.getField(c, "idc", "data", "id='"+taskId+"'");
			int counter=0;
			SQLiteDatabase db=ToolsDataBase.initalizeDB(c);
			// Event rows are paired with layout children by position, the nth row with the nth
			// child; the counter check skips rows beyond the shown children.
			Cursor row=db.rawQuery("SELECT * FROM events WHERE idc=?", new String[]{String.valueOf(idc)});
			if(row.moveToFirst()){
				do{
					if(lLayout==null){
						return;
					}
					String sta=ToolsDataBase.getField(c, "timeStamp", "backup", "timeStamp='"+row.getString(3)+"'");
					if(counter<lLayout.getChildCount()){
						// A backup lookup by the event's timestamp that returns "breakThis" shows
						// the check icon; any other result shows the hourglass.
						if(sta.equals("breakThis")){
							((TextView)lLayout.getChildAt(counter).findViewById(R.id.fnCtextViewDate)).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.check_neon,0);

						} else{
							((TextView)lLayout.getChildAt(counter).findViewById(R.id.fnCtextViewDate)).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.sand_clock,0);
						}
					}

					counter++;
				} while(row.moveToNext());
			}
			ToolsDataBase.closeAll(row, db);
			sView.setOnTouchListener(null);

		}
		// Posting to the bar's queue runs the collapse on the UI thread even when a background
		// callback triggers it. The 500 ms sleep keeps the full bar visible briefly before it
		// closes.
		lLayoutUpdate.post(new Runnable(){
			public void run(){
				try {
					Thread.sleep(500);
					Tools.setLayoutHeight(lLayoutUpdate, 0);
				} catch (Exception e) {}
			}
		});
	}




	/**
	 * db true inflates frg_notificate_child for the driver's own comments from clickImg. db false
	 * inflates the _left layout for incoming messages. The time shown is the current time, not a
	 * stored one.
	 */
	private static void addTxtToScroll(final String text, boolean db){
		LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int resourceToInflate =R.layout.frg_notificate_child; 

		View v=inflater.inflate(resourceToInflate, lLayout, false);

		if(!db){
			resourceToInflate=R.layout.frg_notificate_child_left;
			v=inflater.inflate(resourceToInflate, lLayout, false);
		}
		String date=Tools.getTimeFormat(c, ""+System.currentTimeMillis());
		((TextView)v.findViewById(R.id.fnCtextViewComment)).setText(text);
		((TextView)v.findViewById(R.id.fnCtextViewDate)).setText(date);



		lLayout.addView(v);
		Tools.moveScrollToBottom(sView);
	}

	private synchronized void loadNewPicture(File path){
		if(path.exists()){
			Log.e("FrgNotifica", "Loading New Picture From: "+path.getAbsolutePath());
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither=false;
			options.inDensity = 2;
			// inSampleSize 8 divides both sides by eight, so a 4000x3000 photo decodes to 500x375,
			// one sixty-fourth of the pixels.
			options.inSampleSize=8;
			bm = BitmapFactory.decodeFile(path.getAbsolutePath(), options);
			try {
				bm=Tools.getCorrectOrientation(path.getAbsolutePath(), bm);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// Deleting after decoding keeps the next resume from sending the same picture again.
			path.delete();
			String idc=ToolsDataBase.getField(getActivity(), "idc", "data", "id='"+taskId+"'");
			//Sends Picture asyncronously
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
				// The serial executor queues uploads one after another, unlike the thread pool
				// used for the thread loader.
				new SendPicture(getActivity(), taskId, bm, idc, oBSend, oBSendT, Tools.getLastKnowGPoint(c)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			} else{
				new SendPicture(getActivity(), taskId, bm, idc, oBSend, oBSendT, Tools.getLastKnowGPoint(c)).execute();
			}
		}

	}

	@Override
	public void onPause() {
		// The receiver registered in onResume ends here, so each resume registers it once.
		getActivity().unregisterReceiver(locationChange);
		super.onPause();
	}

	public void onStop () {
		try {
			// cam stays null until the camera dialog has been opened; the catch absorbs that case
			// and any cleanup error.
			cam.clean();
			cam.cancel();
		} catch (Exception e) {}
		super.onStop ();
	}

	/**
	 * Cancelling the speed dialog leaves this screen and clears dial, so a later fix can show a
	 * new one.
	 */
	DialogInterface.OnCancelListener dialCancel=new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			dial=null;
			if(getActivity()!=null&&getActivity().getSupportFragmentManager()!=null)getActivity().getSupportFragmentManager().popBackStack();
		}
	};

	private BroadcastReceiver locationChange=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			Location loca=(Location)intent.getExtras().get("Loca");
			Log.e("FrgNotifications", "Location Change SPEED: "+loca.getSpeed());
			// Location speed is in metres per second, so the dialog appears above 3 m/s (about
			// 10.8 km/h) and is dismissed at or below it.
			if(loca.getSpeed()>3.0f&&dial==null){
				try {
					dial=new MotivationMsg(getContext(), Tools.getString(getContext(), R.string.wait_stop), Tools.getString(getContext(), R.string.wait_msg));
					dial.setOnCancelListener(dialCancel);
					dial.show();
				} catch(Exception e){
				}
			} else if(loca.getSpeed()<=3.0f&&dial!=null&&dial.isShowing()) {
				dial.dismiss();
				dial=null;
			}
		}
	};

	View.OnClickListener clickImg=new View.OnClickListener() {

		@Override
		public void onClick(View  v) {
			// The image is both the send and the camera button; txtWatcher sets its description to
			// "send" only while text is present.
			if (v.getContentDescription().toString().equals("send")
					&& etMsg.getText().toString().length()>=1) {
				Properties p=Tools.getPropertyFile(getActivity());

				String startL=p.getProperty("start");
				String startU=p.getProperty("loadingLeave");

				addTxtToScroll(etMsg.getText().toString(), true);

				Tools.hideKeyboard(getActivity(), etMsg);
				Tools.moveScrollToBottom(sView);

				String driverId=ToolsDataBase.getField(getActivity(), "userId",
						"user", "id='1'");
				String idc=ToolsDataBase.getField(getActivity(), "idc",
						"data", "id='"+taskId+"'");
				String timeStamp=Tools.getTimeStampInMillis();
				JSONObject json=null;
				// With oneComment set, the comment is saved and backed up for this task only.
				// Otherwise one JSON is built for every task whose status matches the start or
				// loadingLeave property, and one event is saved per task.
				if(oneComment){
					json=Tools.getBasicJSON(driverId, idc, timeStamp, p.getProperty("commentary"),
							etMsg.getText().toString());

					SQLiteDatabase db=ToolsDataBase.initalizeDB(c);
					if(json!=null)Tools.backUp(db, "GROUP", "0", "15", ""+json, timeStamp);

					Tools.saveEvent(db, driverId, idc, p.getProperty("commentary"),
							etMsg.getText().toString(), timeStamp);

					ToolsDataBase.closeAll(null, db);
				} else{
					SQLiteDatabase db=ToolsDataBase.initalizeDB(getActivity());
					Cursor row=db.rawQuery("SELECT idc FROM data WHERE status=? OR status=?;",
							new String[]{startL, startU});
					if(row.moveToFirst()){
						do{
							Log.e("", "Setting IDC: "+row.getString(0));
							if(json==null){
								json=Tools.getBasicJSON(driverId, row.getString(0), timeStamp, p.getProperty("commentary"),
										etMsg.getText().toString());
							} else{
								try {
									// Each further idc is added to the array inside the first idcs
									// entry of the JSON from getBasicJSON. If that fails, the idc
									// is only skipped from the JSON; its event is still saved.
									JSONObject idcsEntry=json.getJSONArray("idcs").getJSONObject(0);
									JSONArray jarray=idcsEntry.getJSONArray("idc");
									jarray.put(row.getString(0));
								} catch(Exception e){
								}
							}
							Tools.saveEvent(db, driverId, row.getString(0), p.getProperty("commentary"),
									etMsg.getText().toString(), timeStamp);
						}while(row.moveToNext());
					}
					if(json!=null)Tools.backUp(db, "GROUP", "0", "15", ""+json, timeStamp);
					ToolsDataBase.closeAll(row, db);
				}

				// Everything queued so far is pushed without an error callback.
				Tools.sendPedingData(c, false, oBSend, Tools.getLastKnowGPoint(c), null, false);
				etMsg.setText("");
			} else {
				// With empty text the same button opens the camera dialog, which reports back
				// through oBSend.
				cam = new Cam(getActivity(), 
						lLayout,taskId, oBSend);
				cam.show();
			}
		}
	};

	/**
	 * Shows an incoming message from outside the fragment. It does nothing unless both the Start
	 * activity and a view-created context exist. The layout change goes through runOnUiThread, so
	 * callers may be on any thread.
	 */
	public static void msgArriveUpdateLayout(final String txt){
		Activity act=Start.act;
		if(act!=null&&c!=null){
			Tools.startVibrationNoti(c);
			Tools.playDefaultNotificationSound(c);
			act.runOnUiThread(new Runnable(){
				public void run(){
					addTxtToScroll(txt, false);
					Tools.moveScrollToBottom(sView);
				}
			});
		}

	}

    TextWatcher txtWatcher=new TextWatcher(){
    	@Override
    	public void onTextChanged(CharSequence s, int start, int before,
    			int count) {
    		// Re-evaluated on every edit, so clearing the field switches the button back to camera
    		// mode.
    		if (etMsg.getText().toString().length()>0) {
    			img.setBackgroundResource(R.drawable.send_right);
    			img.setContentDescription("send");
    		} else if(etMsg.getText().toString().length()==0){
    			img.setBackgroundResource(android.R.drawable.ic_menu_camera);
    			img.setContentDescription(Tools.getStringResources(getActivity(), R.string.camera_description));
    		}
    	}
    	@Override
    	public void beforeTextChanged(CharSequence s, int start, int count,
    			int after) {
			
			/* do nothing */
    	}
    	@Override
    	public void afterTextChanged(Editable s) {
		}
    };


}
