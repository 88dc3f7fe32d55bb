/*
 * Runs a connection test in a dialog. start() resets every result row to a waiting icon and
 * launches a TestConnection task, whose callbacks report each host row, the download row, a
 * provider-block warning, the measured speed and the end of the run. The Start button doubles as
 * Cancel while a test runs, and Retry replaces it once the run ends. On mobile data the dialog
 * also shows signal strength figures.
 */
package com.valderix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.async.TestConnection;
import com.valderix.orbinetwork_trucking.R;
import com.valderix.tools.Tools;

import java.util.HashMap;
import java.util.Locale;

public class CheckInternetConnection extends Dialog {
	
	private TextView tvStart;
	private TextView tvRetry;
	private TextView tvSend;
	
	private TextView tvTile;
	
	private TextView tvOrbi;
	private TextView tvGoogle;
	private TextView tvReal;
	private TextView tvSpeed;
	private TextView tvDownSpeedTxt;
	
	private TextView tvProviderBlock;
	
	private boolean cancelled = false;
	
	private ImageView imgData;
	private ImageView imgWifi;
	
	private TextView tvSignalStrength;
	
	private TestConnection tConnection;
	
	/**
	 * Start and Cancel share one view, told apart by comparing its label with the localized cancel
	 * string that start() sets.
	 */
	View.OnClickListener click = new View.OnClickListener() {
		
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.dCItextViewClose:
					cancel();
					break;
					
				case R.id.dCItextViewStart:
					if(tvStart.getText().toString().equals(Tools.getString(getContext(), R.string.cancel))) {
						// Cancelling acts only on a task that is still running; cancel(true) also
						// interrupts the worker thread.
						if(tConnection != null && tConnection.getStatus().equals(AsyncTask.Status.RUNNING)) {
							cancelled = true;
							tConnection.setStop(true);
							tConnection.cancel(true);
						}
					} else {
						start();
					}
					break;
					
				// Retry hides itself and the send button and shows Start again, whose label
				// start() sets to the cancel text.
				case R.id.dCItextViewRetry:
					tvRetry.setVisibility(View.GONE);
					tvSend.setVisibility(View.GONE);
					
					tvStart.setVisibility(View.VISIBLE);
					start();
					break;
			}
		}
	};
	
	TestConnection.TaskStatus tStatus = new TestConnection.TaskStatus() {
		
		
		@Override
		public void onResponse(int connected, int id, int millis) {
			Log.e("TestConnection", "Connected: "+connected+" HOST: "+id);
			// Ids 0, 1 and 2 map to the three host rows, and any other id is treated as the
			// download result.
			if(id == 0) {
				changeImage(connected, tvOrbi, Tools.convertMillisToTimeWhitMillis(millis));
			} else if(id == 1) {
				changeImage(connected, tvGoogle, Tools.convertMillisToTimeWhitMillis(millis));
			} else if(id == 2) {
				changeImage(connected, tvReal, Tools.convertMillisToTimeWhitMillis(millis));
			} else {
				changeImage(connected, tvDownSpeedTxt ,Tools.convertMillisToTimeWhitMillis(millis));
			}
				
		}
		
		@Override
		public void FailsByTime(int count) {
			// The warning appears from the second timed failure on, so a count of 1 leaves it
			// hidden.
			if(count > 1)
				tvProviderBlock.setVisibility(View.VISIBLE);
		}

		@Override
		public void onFinish() {
			// The Start view is hidden but keeps its cancel label, so Retry is the way to run
			// again.
			tvStart.setEnabled(true);
			
			tvStart.setVisibility(View.GONE);
			tvRetry.setVisibility(View.VISIBLE);
		}

		@Override
		public void onDownloadSpeed(float speed) {
			// Clears the sand clock from the download row so the speed text stands alone.
			if(tvDownSpeedTxt.getVisibility() == View.VISIBLE)
				tvDownSpeedTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			if(tvSpeed.getVisibility() != View.VISIBLE)
				tvSpeed.setVisibility(View.VISIBLE);
			String strSpeed = null;
			
			// Above 1000 the value is divided by 1024 and shown with two decimals in Mbps: 2048
			// gives 2.00 Mbps and 1010 gives 0.99 Mbps. Values of 1000 or less round to whole
			// Kbps, so 512.4 gives 512 Kbps.
			if(speed > 1000) {
				strSpeed = String.format(Locale.getDefault(), "%.2f", (speed/1024))
						.concat(" Mbps");
			} else {
				strSpeed = String.format(Locale.getDefault(), "%.0f", speed)
						.concat(" Kbps");
			}
			Log.e("CheckInter", "SPEED: "+speed);
			tvSpeed.setText(strSpeed);
		}
	};
	
	public CheckInternetConnection(Context context) {
		super(context, R.style.AppBaseTheme);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		setContentView(R.layout.dial_check_internet);
		
		initFields();
	}
	
	private void initFields() {
		findViewById(R.id.dCItextViewClose).setOnClickListener(click);
		
		tvStart = (TextView)findViewById(R.id.dCItextViewStart);
		tvRetry = (TextView)findViewById(R.id.dCItextViewRetry);
		tvSend = (TextView)findViewById(R.id.dCItextViewSend);
		tvTile = (TextView)findViewById(R.id.dCItextViewTitle);
		
		tvOrbi = (TextView)findViewById(R.id.dCItextViewOrbi);
		tvGoogle = (TextView)findViewById(R.id.dCItextViewGoogle);
		tvReal = (TextView)findViewById(R.id.dCItextViewReal);
		tvSpeed = (TextView)findViewById(R.id.dCItextViewSpeed);
		tvDownSpeedTxt = (TextView)findViewById(R.id.dCItextViewDownSpeedTxt);
		tvSignalStrength = (TextView)findViewById(R.id.dCItextViewSignalStrength);
		
		tvProviderBlock = (TextView)findViewById(R.id.dCItextViewProviderBlocked);
		
		imgData = (ImageView)findViewById(R.id.dCIimageViewData);
		imgWifi = (ImageView)findViewById(R.id.dCIimageViewWifi);
		
		tvStart.setOnClickListener(click);
		tvRetry.setOnClickListener(click);
		tvSend.setOnClickListener(click);
		
		// Signal details are shown only when the active network is reported as "Data".
		String netActive = Tools.isInternetActive2(getContext());
		
		if(netActive != null && netActive.equals("Data")) {
			setSignalInfo();
		}
	}
	
	private void setSignalInfo() {
		HashMap<String, Integer> hash = Tools.getSignalStrengh(getContext());
		Log.e("CIC", "HASH: "+hash);
		if(hash != null) {
			// setText with an int treats it as a string resource id, so STR must hold one; the
			// Percent, DBM and ASU values are appended on a new line.
			tvSignalStrength.setText(hash.get("STR").intValue());
			tvSignalStrength.append("\n"+Tools.getString(getContext(), R.string.signal)+" "+String.valueOf(hash.get("Percent"))+"%"
					+" ("+String.valueOf(hash.get("DBM"))+" dBm "+String.valueOf(hash.get("ASU"))+" asu)");
		}
		
	}
	
	/**
	 * Each call creates a new TestConnection and overwrites tConnection, so the cancel path
	 * reaches only the latest task.
	 */
	private void start() {
		
		String netType = Tools.isInternetActive2(getContext());
		
		((View)imgWifi.getParent()).setVisibility(View.VISIBLE);
		
		if(netType != null && netType.equals("Wifi")) {
			imgWifi.setImageResource(R.drawable.icon_wifi);
			imgData.setImageResource(R.drawable.icon_cell_data_gray);
			
		} else if(netType != null && netType.equals("Data")) {
			imgData.setImageResource(R.drawable.icon_cell_data);
			imgWifi.setImageResource(R.drawable.icon_wifi_gray);
			
		} else {
			imgWifi.setImageResource(R.drawable.icon_wifi_gray);
			imgData.setImageResource(R.drawable.icon_cell_data_gray);
		}
		
		cancelled = false;
		
		
		// All four result rows go back to the sand clock and their base labels, clearing the
		// previous run's results.
		tvOrbi.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sand_clock, 0);
		tvGoogle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sand_clock, 0);
		tvReal.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sand_clock, 0);
		tvDownSpeedTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sand_clock, 0);
		
		tvOrbi.setText(Tools.getString(getContext(), R.string.orbinetwork));
		tvGoogle.setText(Tools.getString(getContext(), R.string.google));
		tvReal.setText(Tools.getString(getContext(), R.string.real));
		tvDownSpeedTxt.setText(Tools.getString(getContext(), R.string.download_speed));
		
		tvSpeed.setVisibility(View.GONE);
		tvProviderBlock.setVisibility(View.GONE);
		
		tvStart.setText(Tools.getString(getContext(), R.string.cancel));
		
		tConnection = new TestConnection();
		tConnection.setTaskStatus(tStatus);
		
		// From Honeycomb on, the thread pool executor lets the task run alongside other AsyncTasks
		// instead of queueing on the serial default executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			tConnection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else tConnection.execute();
	}
	
	/**
	 * Writes the timing text after a line break in small type, then sets a check or error icon.
	 * The download row takes only the error icon, since onDownloadSpeed handles its success.
	 * Example: status 1 on the Google row gives the check, status 0 on the download row gives the
	 * error, and status 1 on the download row changes no icon.
	 */
	private void changeImage(int status, TextView tv, String txt) {
		Log.e("CheckIntenetCon", "Txt: "+txt+" Status: "+status);
		Tools.setTxtSpanned(tv, "<br><small><small>"+txt+"</small></small>", true);
		if(tv.getId() != R.id.dCItextViewDownSpeedTxt
        		|| (tv.getId() == R.id.dCItextViewDownSpeedTxt && status != 1)) {
			if(status == 1) {
				tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_neon, 0);
	        } else {
	        	tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.error, 0);
	        }
		}
	}
}
