/*
 * Hosts a single frame in which fragments are swapped, and picks the first fragment from the
 * stored driver id, task state and flags left by activity results. On Android M and later it works
 * through a static permission list, requesting and re-asking until nothing is denied. Once nothing
 * is denied, onPostResume starts or binds the speed-control service, looks for a downloaded update
 * APK and registers two broadcast receivers. The service replies through a Messenger wrapping the
 * Handler han, whose messages drive geofence arrival and leaving, order refreshes and the
 * speedometer. Static fields let fragments and helpers reach the current instance through c and
 * act, and a default uncaught-exception handler stores crash reports and relaunches the activity a
 * bounded number of times.
 */
package com.valderix.orbinetwork_trucking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valderix.async.WaitTimer;
import com.valderix.dialogs.MotivationMsg;
import com.valderix.dialogs.ReAsk;
import com.valderix.fragments.FragmentAnimation;
import com.valderix.fragments.FragmentNotifications;
import com.valderix.fragments.FragmentSign;
import com.valderix.fragments.FragmentWorkOrders;
import com.valderix.fragments.FrgLogin;
import com.valderix.push.AsyncSendToken;
import com.valderix.services.SrvcSpeedCtrl;
import com.valderix.thread.SavePictures;
import com.valderix.tools.AdminCtrl;
import com.valderix.tools.AsynckDona;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;
import com.valderix.views.SpeedometerTxt;
import com.valderix.ws_calls.CheckVersion;
import com.valderix.ws_calls.SendBackup;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * Static members such as checkState, startFragmentChange and setTvSpeedometerSett cast c to Start
 * or FragmentActivity and read container and the views, so they can only work after onCreate has
 * set c and act and found the views.
 */
@SuppressLint("NewApi")
public class Start extends FragmentActivity{

	/**frame layout in start.xml to define the view for the fragments**/
	private static FrameLayout container;
	/***
	 * @running this is to know wether the activity is running or not
	 */

	private static boolean frgWork=false,running = false;


	/***
	 * GENERAL VARIABLES
	 */
	public static Context c;
    /**
     * Set in onCreate and used by static code for the package manager, shared preferences and the
     * leaving dialog.
     */
    public static Activity act;
    /**
     * Set through setUpdateOrders; han calls updLayout on it for message codes 10 and 11.
     */
    UpdateOrders uOrders;
    SavePictures sPicture;
    /**
     * Updated from the Location of every isLeaving message; clickOk passes it to sendPedingData,
     * so it is null until the first such message arrives.
     */
    GeoPoint gPoint;
    /**
     * Only one listener is held; a later setGTasks call replaces it. han forwards arrivals and
     * location changes to it.
     */
    private GpsTasks gTasks;
    private Location lastLocation,lastLocationUpdated;


    
    /**
     * Used by checkServiceStatus: when the WaitTimer finishes, checkStartService is called with
     * this activity.
     */
    WaitTimer.Finish wFinish = new WaitTimer.Finish() {
        @Override
        public void onStop() {
            Tools.checkStartService(Start.this);

        }
    };


	/***
	 * MESSENGER VARIABLES
	 */
	private Messenger messenger;
	/**
	 * Created around han in onPostResume and handed to the service in onServiceConnected so the
	 * service can reply; cleared when the service disconnects.
	 */
	private static Messenger messengerHandler;
	private SrvcSpeedCtrl sSCtrl;

	/***
	 * VIEW AND VIEW TASKS
	 */
	private static ProgressBar pBarSend;
	/**
	 * tvSend shows the number of pending backups and starts a send when tapped; tvSpeedometer is a
	 * SpeedometerTxt and is cast to it wherever its own methods are needed.
	 */
	public static TextView tvSend,tvSpeedometer;
	private static TextView tvDemo;



	/***
	 * DIALOG VARIABLES
	 */
	private AlertDialog alertDialogGps;
	/**
	 * Permission re-ask dialog; isDialAsking checks it so a second one is not stacked, and onStop
	 * dismisses it.
	 */
	private ReAsk rAsk;

	/**
	 * fromSrvc is set when the launch intent has Sign set to true, and pic when a result with
	 * request code 123 arrives; checkState reads both and sets them back to false.
	 */
	private static boolean fromSrvc = false,pic=false;





	/**lsit of permissions needed to execute the application w/o erros**/
	private static String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.ACCESS_COARSE_LOCATION",
			"android.permission.CAMERA",
	};
	/**index of the permission being asked, reset whenever the array is cleaned**/
	private int permCount = 0;

    /***
     *
     *
     * ALERTS CANCEL, SUCCESS ETC...
     *
     *
     *
     */
	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch(v.getId()){
				case R.id.StextViewSend:
					GeoPoint gPoint = Tools.getLastKnowGPoint(c);
					// Without a last known GeoPoint nothing is sent and the counter stays visible
					// and enabled.
					if(gPoint==null)return;
					tvSend.setVisibility(View.GONE);
					pBarSend.setVisibility(View.VISIBLE);
					Tools.sendPedingData(c, false,oBSend,gPoint,null,false);
					// Disabling the counter blocks repeated sends; oBSend.onFinish enables it
					// again and hides the progress bar.
					v.setEnabled(false);
					break;
			}
		}
	};


	View.OnLongClickListener clickLong = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {


			switch(v.getId()){


			}

			// Returning false leaves long presses unconsumed, so normal click handling still
			// applies.
			return false;
		}
	};


    /***
     *
     * BUNDLE RECEIVERS
     */

    /***
     * This interface is to update the send counter textview for any pending data
     */
    SendBackup.OnBackupSend oBSend = new SendBackup.OnBackupSend() {

        @Override
        public void updateLayout(boolean send) {

            // The send flag is ignored; every update just refreshes the pending counter.
            reloadBackups();
        }
        @Override
        public void onFinish() {
            // reloadBackups runs while the progress bar is still visible, so it only updates the
            // counter text before the bar is hidden.
            reloadBackups();
            tvSend.setEnabled(true);
            pBarSend.setVisibility(View.GONE);
        }
    };


    /***
     * LISTENERS
     */
	/***
	 * closes the activity when the permission dialog is cancelled
	 */
	DialogInterface.OnCancelListener dialCancel = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling the re-ask dialog finishes the activity instead of running without the
			// listed permissions.
			finish();
		}
	};
	/***
	 * this is needed in order to re-ask all of the permission that the customer has canceled.
	 */
	DialogInterface.OnDismissListener dialDismiss = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			

			// A cancel also dismisses the dialog, but by then finish() has run, so isFinishing
			// stops another request; any other dismissal asks again.
			if(!isFinishing() )
				askPermission();
		}
	};
    DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            // Passed to Tools.logout; it only cancels the dialog it is attached to.
            dialog.cancel();
        }
    };

	/***
	 * CONFIRMATION OF LEAVING THE FACILITY
	 */

	DialogInterface.OnClickListener clickOk = new
			DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			Properties p = Tools.getPropertyFile(getApplicationContext());
			SQLiteDatabase dB = ToolsDataBase.initalizeDB(getApplicationContext());
			// AND binds tighter than OR, so the query keeps two open status ranges whose bounds
			// come from the property file. With start 1, loadingLeave 5 and finish 9, statuses 2
			// to 4 and 6 to 8 match, and 1, 5 and 9 do not. Only the first matching row is used.
			Cursor cResult = dB.rawQuery("SELECT orderTask,status FROM data WHERE CAST(status AS INTEGER) >" + p.getProperty("start") +
					" AND CAST(status AS INTEGER) <" + p.getProperty("loadingLeave") + " OR CAST(status AS INTEGER)>" + p.getProperty("loadingLeave") +
					" AND CAST(status AS INTEGER) <" + p.getProperty("finish"), null);

			Fragment frg = null;
			if (cResult.moveToFirst()) {


				try {

					boolean goToOrders = true;
					JSONObject json = new JSONObject(cResult.getString(0));
					String[] split = null;
					// A status below loadingLeave uses the loading location, otherwise the
					// unloading one. Each is a "lat,lng" string, so "19.4,-99.1" gives
					// GeoPoint(19.4, -99.1). A missing key or an unparsable number is caught below
					// and leaves frg null.
					if (Integer.parseInt(cResult.getString(1)) < Integer.parseInt(p.getProperty("loadingLeave"))) {
						split = json.getString("locationLoadingType").split(",");


					} else {
						split = json.getString("locationUnloadingType").split(",");


					}

					GeoPoint dGPoint = new GeoPoint(Double.parseDouble(split[0]), Double.parseDouble(split[1]));


					Tools.cleanAllFrgs(((FragmentActivity)c).getSupportFragmentManager());
					// FragmentWorkOrders is picked only when changeToNextTask returns false and it
					// is not already the last requested fragment; goToOrders is always true here.
					if(!ToolsDataBase.changeToNextTask(getApplicationContext(), dGPoint, null, true) && !frgWork && goToOrders){
						frg = new FragmentWorkOrders();
					}
					// If no fragment was picked and an Item entry is stored, the animation
					// fragment is shown instead.
					if(Tools.getSharedStr(c,"Info","Item")!=null && frg==null){
						frg = new FragmentAnimation();
					}
					// Sends message code 5 to the bound service through messenger.
					Tools.sendMessage(messenger, 5, null);

				} catch (Exception e) {
					e.printStackTrace();
				}


			}

			if(frg!=null)
				Start.startFragmentChange(frg, false);
			ToolsDataBase.closeAll(cResult, dB);

			// Whatever was picked above, FragmentWorkOrders is then requested with addToBack true,
			// so startFragmentChange either pops back to an existing entry of that name or adds it
			// on top.
			Start.startFragmentChange(new FragmentWorkOrders(), true);

			// Pending backups are pushed with gPoint, the position from the last leaving message.
			int countBackup = ToolsDataBase.getCount(getApplicationContext(), "backup");
			if (countBackup > 0) {

				Tools.sendPedingData(getApplicationContext(), false, null, gPoint, null, false);
			}
			// Clearing the reference lets isLeavingGeoFence show a new confirmation later.
			leaving = null;
		}
	};
    DialogInterface.OnClickListener clickCancel = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
            leaving = null;
            // The stored LeavTime is one of the conditions isLeavingGeoFence checks before showing
            // the dialog again.
            Tools.saveSharedPref(Start.this,"Info","LeavTime",Tools.getTimeStampInMillis());
        }
    };
    /**
     * Leaving-facility confirmation dialog; null means none has been created or the last one was
     * answered.
     */
    Dialog leaving;





    /**
     * FailQR is cleared on every result, so it only reflects the latest scan. Request 1888 is
     * handled even without data; the other codes need data to be non-null.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {


		if (requestCode == 123) {
			pic = true;
		}
		Tools.deleteSharedPreferencesField(c,"Info","FailQR");
		if(data!=null || requestCode==1888){
			
			if(requestCode==1888){
				AsynckDona d = new AsynckDona(c, "27","nada","denada");
				d.execute();
			}else if(requestCode==30){


				if(resultCode==RESULT_OK){
					// A non-empty list of ids shows a thank-you message and sends arrivals at the
					// last known point; a null or empty list sets FailQR, which makes checkState
					// show FragmentSign.
					List<String> listValidIdcs = ToolsDataBase.isQrValid(getApplicationContext(), data.getStringExtra("result"));
					if(listValidIdcs!=null && listValidIdcs.size()>0){
						MotivationMsg msg = new MotivationMsg(this,Tools.getString(this, R.string.qr_successful), Tools.getString(this, R.string.thanks_validation));
						msg.show();
						ToolsDataBase.sendArrivals(getApplicationContext(),Tools.getLastKnowGPoint(c), listValidIdcs);

					}
					else{
						Tools.saveSharedBool(c,"Info","FailQR",true);
					}

				}

			}else if(requestCode == 32 || requestCode == 31){
				// Request codes 31 and 32 are only checked when the result is RESULT_OK.
				if(resultCode==RESULT_OK)
					checkQrCode(requestCode, data);
			}


			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	/**
	 * Valid ids clear OneT and are passed to FragmentSign.changeTask with true for request 32 and
	 * false for 31; no valid id sets FailQR.
	 */
	private void checkQrCode(int requestCode, Intent data) {

		List<String> listValidIdcs = ToolsDataBase.isQrValid(getApplicationContext(),data.getStringExtra("result"));
		if(listValidIdcs!=null && listValidIdcs.size()>0){
			Tools.deleteSharedPreferencesField(c,"Info","OneT");
			if(requestCode == 32){
				FragmentSign.changeTask(listValidIdcs,true);
			}else
				FragmentSign.changeTask(listValidIdcs,false);
		}else{

			Tools.saveSharedBool(c,"Info","FailQR",true);
		}
	}

	/**
	 * act and c are set before anything that reads them, and container is found before checkState
	 * because changeNewFrg uses container.getId().
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.start);
		act = this;
		c = this;

		Tools.changeOrientation(this,Tools.getSharedStr(getApplicationContext(), "Info", "Ori"));
		container =  (FrameLayout)findViewById(R.id.SContainer);
		Bundle extras = getIntent().getExtras();
		if(extras!=null){
			if(extras.getBoolean("Sign", false)){
				Tools.removeNotificationArrive(c, null);
				fromSrvc = true;
			}

		}

		initFields();

		// Below M the permissions are granted at install, so checkState runs directly. On M and
		// later it runs here only if none are denied; otherwise cleanArray calls it once the last
		// one is granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			checkState();
		} else if (permissionMissing(perms) == null) {
			checkState();
		}

		// Installs the crash handler for every thread of the process.
		restart();

		try {

			getIntent().getAction();
			isRunning();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Does nothing unless Tools.REMOVEUNINSTALL is set.
		requestDeviceAdmin();

	}

	private void initFields() {
		
	
		tvSend = (TextView)findViewById(R.id.StextViewSend);
		pBarSend = (ProgressBar)findViewById(R.id.SprogressBarSend);
		tvDemo = (TextView)findViewById(R.id.StextViewDemo);


		tvSend.setOnClickListener(click);
		
		tvSpeedometer = (TextView)findViewById(R.id.StextViewSpeedometer);
		setTvSpeedometerSett();
		// The speedometer is shown and the service check scheduled only while a task is started.
		if(ToolsDataBase.isTaskStarted(this)){
			
			tvSpeedometer.setVisibility(View.VISIBLE);
			checkServiceStatus();
			
		}
		((SpeedometerTxt)tvSpeedometer).setActivity(this);
		

	}

	/**
	 * Picks the first fragment to show based on the stored driverId and task state.
	 * Without a driverId the login fragment is shown.
     */
	public static void checkState() {

		// The back stack is cleared first; any failure is ignored so the fragment choice still
		// runs.
		try {
			Tools.cleanBackStack(((FragmentActivity) c).getSupportFragmentManager());
		} catch (Exception e) {
		}
		String user = ToolsDataBase.getDriverId(c);
        Log.e("STARTX", "USER; " + user);
		if (user != null) {
			// The Debug and Debug2 driver ids stop the speed service and switch to demo mode with
			// its label visible.
			if (user.equals("Debug") || user.equals("Debug2")) {
				Tools.stopService(c, SrvcSpeedCtrl.class, Start.class);
				Tools.isONLYDEMO = true;
				displayDemoMode();
			}
		}
		// A missing stored version and one that differs from the installed versionName are handled
		// the same way. With "1.2" stored and "1.3" installed, cache and database are cleaned and
		// "1.3" is saved, so the next start with "1.3" skips this.
		String version = Tools.getSharedStr(c, "Info", "Version");
		try {
			String versionName = act.getPackageManager()
					.getPackageInfo(act.getPackageName(), 0).versionName;

			if (version == null) {
				Tools.cleanCache(c);
				ToolsDataBase.cleanDatabaseNewVersion(act);
				Tools.saveShared(c, "Info", "Version", versionName);
			} else if (version != null && !version.equals(versionName)) {
				Tools.cleanCache(c);
				ToolsDataBase.cleanDatabaseNewVersion(act);
				Tools.saveShared(c, "Info", "Version", versionName);
			}

		} catch (Exception e) {

		}

		String taskId = Tools.getSharedPreferencesEdit(c, "Info", "Item");
		boolean taskInside = ToolsDataBase.isTaskInside(c, "");
		boolean failQR = Tools.getSharedBol(c, "Info", "FailQR");
		
		// Precedence: no driver id shows login (replacing the stack), then a pending picture
		// result, then a service launch, a failed QR or a task inside, then the animation unless
		// Item is "denied", in which case work orders.
		if (user == null) {
			startFragmentChange(new FrgLogin(), false);
		} else if (pic) {
			startFragmentChange(new FragmentNotifications(), true);
		} else if (fromSrvc  || failQR || taskInside) {
			fromSrvc = false;
			startFragmentChange(new FragmentSign(), true);
		} else {
			if (!taskId.equals("denied")) {

				startFragmentChange(new FragmentAnimation(), true);

			} else
				startFragmentChange(new FragmentWorkOrders(), true);

		}
		// pic is cleared on every call, whichever branch ran.
		pic = false;
		

	}

	/**
	 * addToBack false clears the stack and replaces the content. With addToBack true and more than
	 * one entry, an existing entry with the same simple name is popped inclusively; if that leaves
	 * the container empty, the new fragment replaces it. With stack [FragmentWorkOrders,
	 * FragmentSign], requesting FragmentWorkOrders pops both and then puts a fresh one in the
	 * empty container. Otherwise the fragment is added on top.
	 */
	public static void startFragmentChange(Fragment frg, boolean addToBack) {
        Log.e("STARTX", "FRAGMENT: " + frg.getClass().getSimpleName());
		FragmentManager FragmentManager = ((Start) c).getSupportFragmentManager();
		int sizeStack = FragmentManager.getBackStackEntryCount();


		if (!addToBack) {
			changeNewFrg(FragmentManager, frg, addToBack);
		} else if (frg.getClass().getSimpleName() != null) {
			if (sizeStack > 1) {
				if (Tools.searchFragment(FragmentManager, frg.getClass().getSimpleName())) {

					try {
						FragmentManager.popBackStackImmediate(frg.getClass().getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
						if(container!=null && container.getChildCount()<1)
							changeNewFrg(FragmentManager, frg, false);
					} catch (Exception e) {
					}

				} else
					changeNewFrg(FragmentManager, frg, addToBack);
			} else
				changeNewFrg(FragmentManager, frg, addToBack);
		}


		// frgWork records whether the last requested fragment is FragmentWorkOrders, not what is
		// visible.
		if (frg.getClass().getSimpleName().equals(FragmentWorkOrders.class.getSimpleName())) {
			frgWork = true;
		} else {

			frgWork = false;
		}
	}

	/**
	 * Back does nothing at all without a driver id. Otherwise the last non-null fragment decides.
	 * No fragment resets to work orders, a failed lookup or work orders opens logout, and the
	 * animation resets to work orders. Anything else gets the default back, logout if frgWork is
	 * set, then work orders when the container is empty or the fragment was FragmentSign, or
	 * logout if the container is empty.
	 */
	@Override
	public void onBackPressed() {

		/***
		 * back is only handled when there is a driverId
         */
		String driverId = ToolsDataBase.getDriverId(getApplicationContext());
		if (driverId != null) {

			String lastFrg = null;

			List<Fragment> lastFrgs = getSupportFragmentManager().getFragments();
			try {
				lastFrg = null;
				for (Fragment frag : lastFrgs) {
					if (lastFrg != null)
						lastFrg = frag.getClass().getSimpleName();
				}

				lastFrgs = getSupportFragmentManager().getFragments();
				// The fragment list can hold null slots, so it is scanned from the end for the
				// last non-null fragment.
				for (int x = (lastFrgs.size() - 1); x >= 0; x--) {
					if (lastFrgs.get(x) != null) {
						lastFrg = lastFrgs.get(x).getClass().getSimpleName();
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				lastFrg = "Fail";
			}
			if (lastFrg == null) {
				try {

					Tools.cleanBackStack(getSupportFragmentManager());
					Tools.cleanAllFrgs(getSupportFragmentManager());
				} catch (Exception e) {
				}
				changeNewFrg(getSupportFragmentManager(), new FragmentWorkOrders(), false);
			} else if (lastFrg.equals("Fail") || lastFrg.equals(FragmentWorkOrders.class.getSimpleName())) {

				Tools.logout(this, onCancel);

			} else if (lastFrg.equals(FragmentAnimation.class.getSimpleName())) {
				try {

					Tools.cleanBackStack(getSupportFragmentManager());
					Tools.cleanAllFrgs(getSupportFragmentManager());
				} catch (Exception e) {
				}
				changeNewFrg(getSupportFragmentManager(), new FragmentWorkOrders(), false);
			} else {

				super.onBackPressed();
				if (frgWork) {
					Tools.logout(this);
				}
				if ((container.getChildCount() == 0 && lastFrg != null) || lastFrg.equals(FragmentSign.class.getSimpleName()) || lastFrg.equals(FragmentAnimation.class.getSimpleName())) {

					try {
						Tools.cleanBackStack(getSupportFragmentManager());
					} catch (Exception e) {
					}

					changeNewFrg(getSupportFragmentManager(), new FragmentWorkOrders(), false);
				} else if (container.getChildCount() == 0) {

					Tools.logout(this, onCancel);

				}

			}
		}

	}

	/**
	 * Every entry is pushed under the fragment's simple name, which is what startFragmentChange
	 * searches and pops by. Replace mode clears the stack first. commitAllowingStateLoss keeps
	 * calls from handler messages or dialogs from throwing after the state has been saved.
	 */
	private static void changeNewFrg(FragmentManager FragmentManager,Fragment frg,boolean addToBack){
		if(FragmentManager!=null){
			if(addToBack)
				FragmentManager.beginTransaction().add(container.getId(), frg).addToBackStack(frg.getClass().getSimpleName()).commitAllowingStateLoss();
			else{
				try {
					Tools.cleanBackStack(FragmentManager);
				} catch (Exception e) {
				}
				FragmentManager.beginTransaction().replace(container.getId(), frg).addToBackStack(frg.getClass().getSimpleName()).commitAllowingStateLoss();
			}
		}
		
	}
	/**
	 * Returns true only when an update step started: an install was launched or the
	 * unknown-sources tutorial was opened. It scans the root of external storage for app_name plus
	 * a number plus ".apk"; "A57.apk" with app_name "A" gives version 57.
	 */
	@SuppressWarnings("null")
	private boolean checkIfAlreadyDownloaded() {
		if(Tools.getSharedBol(this, "Info", "UPDApp")){
			return false;
		}
		String apkStoreName = Tools.getString(this, R.string.app_name);
		int currentVersion = 0;
		try{
			currentVersion =  this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		}catch(Exception ex){
			
		}
	    File root = new File(Environment.getExternalStorageDirectory() + File.separator );
	    File [] files = root.listFiles();
	    
	    for(File f:files)
	    {
	        if(f.isFile())
	        {
	            if(f.getName().startsWith(apkStoreName))
	            {
	                String _file = f.getName();
	                String version = _file.replace(apkStoreName, "").replace(".apk", "");
	                int fileVersion;
	                try{
	                	// A non-numeric suffix ends the whole scan with false.
	                	Integer.parseInt(version);
	                }catch(Exception ex){
	                	return false;
	                }
	                fileVersion = Integer.parseInt(version);
	                // Files older than the installed versionCode are deleted and the UPDS counter
	                // is cleared; newer or equal ones must be signed like this app or they are
	                // deleted and skipped.
	                if (fileVersion >= currentVersion) {
	
	                	if (!isSignedUpdateOfThisApp(f)) {
	                		f.delete();
	                		continue;
	                	}

	                	int counter = Tools.getSharedInt(this, "Info", "UPDS");

	                	// With UPDS at 3 the install is tried and UPDS becomes 4; on the next pass
	                	// 4 is above 3, so the file is deleted and false is returned.
	                	if(counter>3){
	            			f.delete();
	                    	return false;
	                	}else{
	                		if(Tools.isUnknownSourceActive(c)){

	                        	counter = counter+1;
	                        	Tools.saveSharedInt(this, "Info","UPDS",counter);
	                    		Tools.startUpdApk(this,f.getAbsolutePath());

		                    	android.os.Process.killProcess(android.os.Process.myPid());
		                        
	                		}else{
	                			Intent i = new Intent(this,TutoUnknownSources.class);
	                			i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	                			startActivity(i);
	                		}
	                		return true;
	                	}	 
	                }
	                else{
	                
	                	f.delete();
	                	Tools.deleteSharedPreferencesField(this, "Info", "UPDS");
	                }
	            }
	        }
	    }
		return false;
	   
	}

	/**
	 * True only when the archive parses, has this package name and its signature array equals the
	 * installed one element by element; any exception gives false.
	 */
	private boolean isSignedUpdateOfThisApp(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return archive.signatures != null && archive.signatures.length > 0
					&& installed.signatures != null
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	protected void onResume() {
		
		try {
			Log.e("Start", "About To Clean Database");
			// A true result means the database was reset, so the start fragment is chosen again.
			boolean toReload = ToolsDataBase.cleanDatabaseNewVersion(this);
			if (toReload)
				checkState();
		} catch(Exception ex) { }

			// c is reset because another instance may have replaced the static reference.
			c = this;
		
			// permCount starts from the first entry on every resume.
			permCount = 0;
			running = true;
			if(sSCtrl!=null)
				sSCtrl.removeNoti();
			reloadBackups();
	
			String driverId = ToolsDataBase.getDriverId(c);
			if (driverId != null) {
				if (driverId.equals("Debug") || driverId.equals("Debug2")) {
					Tools.isONLYDEMO = true;
				}
			}
			
			// The encoded token counts as unchanged when it equals the saved one or either
			// contains the other; only changed tokens are saved and sent, and never in demo mode.
			String token = FirebaseInstanceId.getInstance().getToken();
			String encod  = Tools.encodeStr(token);
			String savedEncod = Tools.getSharedStr(getApplicationContext(), "Info", "encod");
			boolean equals = false;
			if(savedEncod!=null){
				if(encod==savedEncod  || encod.equals(savedEncod) || encod.contains(savedEncod) ||
						savedEncod.contains(encod)){
					equals = true;
				}
			}
			if(token!=null && encod!=null && !equals && !Tools.isONLYDEMO){
				Tools.saveShared(this, "Info", "encod",encod);
				new AsyncSendToken(this, token).start();
			}
			
		try{		
			String versionx = getApplicationContext().getPackageManager()
					.getPackageInfo(getPackageName(), 0).versionName;
			// The file named versionName plus "FIX.apk" at the storage root is deleted when
			// present, so "2.0" removes "2.0FIX.apk".
			File REGFILE = new File(Environment.getExternalStorageDirectory() + File.separator + versionx + "FIX.apk");
			if(REGFILE.exists()){
				REGFILE.delete();
			}
			Log.e("Start", "File FIX Exits: "+REGFILE.exists()+" PATH: "+REGFILE.getAbsolutePath());
				
		}catch(Exception ex){}
		super.onResume();
	}

	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * While a send is in progress the bar stays and only the text is updated; with no backups both
	 * views are hidden. Exceptions are caught and printed.
	 */
	private void reloadBackups() {
		try{
			int countBacks = ToolsDataBase.getCountBackup(c);
			if (countBacks > 0) {
				if(pBarSend.getVisibility()!=View.VISIBLE){
					tvSend.setVisibility(View.VISIBLE);
				}
				tvSend.setText(countBacks + "");
			} else {
				pBarSend.setVisibility(View.GONE);
				tvSend.setVisibility(View.GONE);
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

	/**
	 * Registered in onPostResume for the action "android.upd.viewz" and unregistered in onStop.
	 */
	BroadcastReceiver updCounterBackup  = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			 reloadBackups();
		}

	};

	@Override
	protected void onPostResume() {
		
			// Reset so that the first location after resuming sets the speedometer text colour
			// again.
			gpsRunning = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!isDialAsking())
				askPermission();
		}

		String permission = permissionMissing(perms);

		if (permission == null) {

			boolean started = ToolsDataBase.isTaskStarted(this);
			boolean running = Tools.isServiceRunning(this, SrvcSpeedCtrl.class);
			if(!Tools.isONLYDEMO){
				// Outside demo mode: a started task with no running service starts and binds it, a
				// running one is only bound, and without a started task nothing happens.
				if(!running && started){

					Intent srvc = Tools.checkStartService(this);
					bindService(srvc);

				}else if(started && running){

					Intent i = new Intent(this,SrvcSpeedCtrl.class);
					bindService(i);

				}
			}


			boolean alreadyDownloaded = Tools.getSharedBol(this,"Info","UPDApp");

			// Unless UPDApp is set, a downloaded APK is looked for first; only when none was used
			// is CheckVersion run 500 ms later.
			if(!alreadyDownloaded){
				alreadyDownloaded = checkIfAlreadyDownloaded();
				if (!alreadyDownloaded) {
					Timer t = new Timer();
					t.schedule(new TimerTask() {

						@Override
						public void run() {
							t.cancel();
							// The Timer thread has no looper, so one is prepared before
							// CheckVersion is created and run there.
							Looper.prepare();
							new CheckVersion(Start.this).execute();
						}
					}, 500);
				}
			}
			if (!Tools.isGpsOn(this))
				alertDialogGps = Tools.gpsCheckStatus(this);

			// A new Messenger on each resume; srvConnX registers it with the service when the
			// connection is made.
			messengerHandler = new Messenger(han);

			registerReceiver(updCounterBackup,new IntentFilter("android.upd.viewz"));
			registerReceiver(pickContainer,new IntentFilter("android.pick.container"));

		}
        // Runs on every resume, even while permissions are still missing.
        Tools.startSendBackup(this,false,oBSend);
		super.onPostResume();
	}

	/**
	 * After 100 ms the speedometer moves to the stored XSpeed and YSpeed. When Ori is "L" and
	 * XSpeed is stored, the axes are swapped, so 120 and 300 move it to (300, 120); otherwise it
	 * only moves when both values are non-zero.
	 */
	private static void setTvSpeedometerSett() {

		tvSpeedometer.postDelayed(new Runnable() {
			public void run() {
				
				String ori = Tools.getSharedStr(act, "Info","Ori");
				float x = Tools.getSharedFloat(act, "Info","XSpeed");
				float y = Tools.getSharedFloat(act,"Info","YSpeed");
				boolean contains = Tools.sharedContains(act, "Info", "XSpeed");
				if(contains && ori!=null && ori.equals("L")){

					Tools.animateViewToPosition(tvSpeedometer, y, x, 10);
				}else{
					if(x!=0 && y!=0){
						Tools.animateViewToPosition(tvSpeedometer, x, y, 10);
					}
				}
			}
		}, 100);




	}

    /**
     * On "android.pick.container" shows a congratulation and clicks FragmentAnimation.imageRight
     * if it exists; errors are ignored.
     */
    BroadcastReceiver pickContainer  = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {

            MotivationMsg msg = new MotivationMsg(c,Tools.getString(c, R.string.message_goodjob),Tools.getString(c,R.string.arrive_to_container));
            msg.show();
            try{
                if(FragmentAnimation.imageRight!=null)
                    FragmentAnimation.imageRight.performClick();
            }catch(Exception e){}
        }
    };

	@Override
	protected void onStop() {
		try{
			// Sends code 2 and unbinds, then clears messenger so the next bindService call binds
			// again; unbinding when not bound throws, which is caught here.
			Tools.sendMessage(messenger, 2, null);
			unbindService(srvConnX);
			messenger = null;
		}catch(Exception ex){ex.printStackTrace();}
		
		// Each receiver is unregistered in its own try so one failure does not skip the other.
		try{
			unregisterReceiver(updCounterBackup);
		}catch(Exception ex){}
		try{
			unregisterReceiver(pickContainer);
		}catch(Exception ex){}
		if(alertDialogGps!=null)
			alertDialogGps.cancel();
		MotivationMsg.clean();
		running = false;
		if(rAsk!=null && rAsk.isShowing()){
			// Dismissing fires dialDismiss, which asks again unless the activity is finishing.
			rAsk.dismiss();
		}
		String name = ToolsDataBase.getField(this.getApplicationContext(), "companyName", "user", null);
		// When the service is running and companyName contains "pilot" in any case,
		// SrvcSpeedCtrl.blockAppkCtrl(true) is called.
		if(Tools.isServiceRunning(this.getApplicationContext(), SrvcSpeedCtrl.class)){
			if(name.toLowerCase(Locale.getDefault()).contains("pilot")){
				SrvcSpeedCtrl.blockAppkCtrl(true);
			}
		}
		try{
			Tools.cleanCache(this);
		}catch(Exception ex){}
		super.onStop();
		
	}
	/**
	 * this check if a permision is still not checked, if not return the permission that is not checked yet
	 * @return
     */
	private String permissionMissing(String[] arrayPerms) {

		// Returns the first denied permission in array order, or null. Each granted entry triggers
		// cleanArray, which rebuilds the static perms while this loop keeps going over the array
		// passed in. With storage granted and coarse location and camera denied, perms becomes
		// [coarse, camera] and coarse is returned.
		for(int x = 0; x<arrayPerms.length;x++){

			if (ActivityCompat.checkSelfPermission(this, arrayPerms[x]) == PackageManager.PERMISSION_DENIED) {

				return arrayPerms[x];
			}else if(ActivityCompat.checkSelfPermission(this, arrayPerms[x]) == PackageManager.PERMISSION_GRANTED){
				cleanArray();
			}
		}
		return null;
	}

	/**
	 * Opens the system screen for activating AdminCtrl as a device admin, with the app name as the
	 * explanation; the result comes back under request code 86.
	 */
	private void requestDeviceAdmin() {
		
		if (!Tools.REMOVEUNINSTALL) return;
			
		ComponentName compName = new ComponentName(this,AdminCtrl.class);

		//Create the Intent
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);

		//Set the DeviceAdmin component to the intent
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName);

		//Set the extra description of the intent
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.app_name));

		//Start the activity with the intent
		startActivityForResult(intent, 86);      
		
	}

	/**
	 * All remaining entries of perms are requested together under code 1; a permission no longer
	 * denied triggers cleanArray and another pass.
	 */
	private void askPermission() {

		String permission = permissionMissing(perms);
		if (permission != null) {
			if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {

				ActivityCompat.requestPermissions(this, perms, 1);
			} else {

				cleanArray();

				askPermission();

			}
		}

	}


	/**
	 * Only the first result decides. A denial shows ReAsk unless one is already showing, and ReAsk
	 * gets the inverse of the rationale flag, which is false both before the first request and
	 * after "don't ask again". A grant asks for whatever is still missing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (grantResults.length == 0) break; // an interrupted request delivers empty arrays
			if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

				// permission was denied, explain it again

				if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M) {
					if (!isDialAsking()) {

						// permCount is reset to 0 in onResume and cleanArray and is not advanced
						// anywhere, so this reads the rationale flag of the first
						// permission in the result array.
						boolean boolExplanation = shouldShowRequestPermissionRationale(permissions[permCount]);
						rAsk = new ReAsk(this, !boolExplanation);
						rAsk.setOnCancelListener(dialCancel);
						rAsk.setOnDismissListener(dialDismiss);
						rAsk.show();

					}
				}

			} else {
				askPermission();
			}
			break;
		}


		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

	}



	/**
	 * After we clean array we clean permissions array also, so if all the permission are clean start cleaned the array
	 */
	private void cleanArray() {
		// The still-denied entries are collected here and perms is cut to their count below, so it
		// holds no empty slots.
		String[] arrayPerms = new String[perms.length];
		int counter = 0;
		for(int x=0;x<perms.length;x++ ){


			if(perms[x]!=null && ActivityCompat.checkSelfPermission(this, perms[x]) == PackageManager.PERMISSION_DENIED){
				arrayPerms[counter] = perms[x];
				counter = counter+1;
			}
		}

		
		perms = Arrays.copyOf(arrayPerms, counter);
		permCount = 0;
		// checkState runs only when this call empties a non-empty list. With perms [camera] and
		// camera granted, perms becomes empty and checkState runs; a later call starts from an
		// empty array, so it does not run again.
		if(perms.length==0 && arrayPerms.length>0){
			checkState();
		}
	}

	private boolean isDialAsking(){
		return rAsk!=null && rAsk.isShowing();
	}
	/**
	 * han calls updLayout for message codes 10 and 11.
	 */
	public interface UpdateOrders {
		void updLayout();
	}
	/**
	 * han calls onArrive for inGeoFence messages and onLocationChange for plain Location messages.
	 */
	public interface GpsTasks{
		void isLeaving();
		void onArrive();
		void onLocationChange(Location location);
		void rotation(float x);
	}
	public void setGTasks(GpsTasks gTasks){
		this.gTasks = gTasks;
	}
	public void setUpdateOrders(UpdateOrders upd) {
		this.uOrders = upd;

	}
	/**
	 * With isLeaving true, any open confirmation is closed, the task advances at the current
	 * position, and work orders replace the stack unless they are already the last request and
	 * Item is not "denied". With false, the confirmation is shown when none exists, or when the
	 * existing one is hidden and LeavTime is above zero.
	 */
	private void isLeavingGeoFence(boolean isLeaving,Location l) {
        gPoint = new GeoPoint(l.getLatitude(),l.getLongitude());
		GeoPoint dGPoint = new GeoPoint(l.getLatitude(),l.getLongitude());
		if(isLeaving){

            if(leaving!=null && leaving.isShowing())
                leaving.cancel();
            leaving = null;

            ToolsDataBase.changeToNextTask(getApplicationContext(), dGPoint, null,true);
			String taskId = Tools.getSharedPreferencesEdit(c, "Info", "Item");

			if(!frgWork || taskId.equals("denied")){
				startFragmentChange(new FragmentWorkOrders(), false);
			}


		}else if(leaving==null || (!leaving.isShowing() && !isLeaving && Tools.getSharedLong(c,"Info","LeavTime")>0)){
			try {

				leaving = Tools.showDialogTwoButtons(act,
						Tools.getString(act, R.string.leaving_facility),
						Tools.getString(c, R.string.leaving_confirm),
						clickOk, clickCancel,
						Tools.getString(c, R.string.confirm2),
						Tools.getString(c, R.string.ignore));
			} catch (Exception ex) {
				ex.printStackTrace();

			}
		}
	}

	/**
	 * Already connected: code 3 is sent at once. Otherwise the service is bound with
	 * BIND_AUTO_CREATE and onServiceConnected sends code 3, so the service gets it either way.
	 */
	public void bindService(Intent srvc) {

		if(messenger!=null){
			Tools.sendMessage(messenger, 3, null);
		}else if(messenger==null){
			bindService(srvc,srvConnX , Context.BIND_AUTO_CREATE);
		}
	}
	private ServiceConnection srvConnX = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			messenger = null;
			messengerHandler = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			messenger = new Messenger(service);
			// messengerHandler is registered with the service before code 3 is sent.
			Tools.registerMessager(messenger, messengerHandler);
			Tools.sendMessage(messenger, 3, null);
			

		}


	};

	/**
	 * Created on the main thread, so messages run on the UI thread and may touch views. Bundle
	 * keys are checked before message codes, and a plain Location is handled only when no key or
	 * code matched; exceptions are printed and swallowed.
	 */
	Handler han = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			try {


				Bundle b = msg.getData();
				Object obj = msg.obj;
				if (b != null && b.containsKey("lat")) {
					double lat = b.getDouble("lat");
					double lng = b.getDouble("lng");
				}
				else if (b != null && b.containsKey("inGeoFence")) {
					if (gTasks != null)
						gTasks.onArrive();
				}
				else if (b != null && b.containsKey("isLeaving")) {
					isLeavingGeoFence(b.getBoolean("isLeaving"), (Location) msg.obj);
				}
				else if (msg.what == 10 || msg.what == 11) {
					if (uOrders != null) {
						uOrders.updLayout();
					}
				}else if(obj instanceof Location){
					Location l = (Location) msg.obj;

					if(gTasks!=null){
						gTasks.onLocationChange(l);
					}
					updateSpeedom(l);
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
			super.handleMessage(msg);
		}
	};
	private boolean gpsRunning = false;

	private void updateSpeedom(Location l) {

		lastLocationUpdated = l;
		// Location.getSpeed is in metres per second; Tools.convertSpeedInt converts it and the
		// result is truncated to an int.
		final int kmh = (int)Tools.convertSpeedInt(this,l.getSpeed());

		if (!gpsRunning)
		{
			tvSpeedometer.setTextColor(Color.BLACK);
			gpsRunning = true;
		}

		((SpeedometerTxt)tvSpeedometer).invalidate(kmh, 0, false);
	}

	private void restart() {
	
		
		// With CF set, ErrorCtrl opens at once. Otherwise the report is stored as an "ERR" backup.
		// While CCX is below 3 it is incremented and Start is relaunched in a new task, so with
		// CCX at 0 it becomes 1; once CCX reaches 3, ErrorCtrl opens instead. System.exit then
		// ends the process.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
	        @Override 
	        public void uncaughtException(Thread thread, Throwable e) {

				Log.e("REPO", "CRASH: " + Tools.getError(e));

				boolean cF = Tools.getSharedBol(getApplicationContext(), "Info", "CF");

				if (cF) {
					Tools.startActivity(getApplicationContext(), new Intent(getApplicationContext(), ErrorCtrl.class));
				} else {
					int counter = Tools.getSharedInt(getApplicationContext(), "Info", "CCX");

					Log.e("StartX", "Error Counter: " + counter);
					String error = Tools.getError(e);

					JSONObject json = Tools.createReportCrash(getApplicationContext(), error, counter);

					JSONArray jArray = new JSONArray();
					try {
						jArray.put(json);
					}catch (Exception ex) { }

					Tools.backUp(getApplicationContext(), "ERR", "0", "15", "" + jArray, Tools.getTimeStampInMillis());

					if(counter<3){
						counter = counter+1;
						Tools.saveSharedInt(getApplicationContext(), "Info", "CCX", counter);
						e.printStackTrace();
						Intent i = new Intent(getApplicationContext(),Start.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Tools.startActivity(getApplicationContext(), i);
						Log.e("StartX", "Less");
                	}else{

						Tools.startActivity(getApplicationContext(), new Intent(getApplicationContext(), ErrorCtrl.class));
					}
                }
    			System.exit(2);
                Log.e("StartX", "Exiting");
	        }
		});
     
		
	}
	/**
	 * True from onResume until onStop.
	 */
	public static boolean isRunning(){
		return running;
	}

	/**
	 * Only acts once initFields has found tvDemo.
	 */
	public static void displayDemoMode() {
		if(tvDemo!=null){
			Tools.isONLYDEMO = true;
			tvDemo.setVisibility(View.VISIBLE);
                        

		}
	
	}

	/**
	 * The WaitTimer is created with 3 and wFinish; when it finishes, the service start is checked
	 * again.
	 */
	private void checkServiceStatus() {
		WaitTimer timer = new WaitTimer(wFinish, 3);
		timer.execute();
		
	}




}
