/*
 * Lists each order in the data table with status '0' as a tappable card and lets the user choose
 * which to start. Tapping a card toggles its selection, which is tracked through the card's
 * content description and the static activeOrders counter; the counter also shows or hides the
 * start button. Pressing start runs startJob for each selected card, sends pending data with the
 * last known location, and cancels. startJob records a backup entry, updates movements and sets
 * the order's status to '3'. Both back and onStop call checkAll, which stops the speed control
 * service or starts it depending on whether a task has started. State is held in static fields, so
 * each new instance replaces the references that the static methods use.
 */
package com.valderix.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.services.SrvcSpeedCtrl;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;
import com.valderix.ws_calls.SendBackup;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class DialogShowAllOrders extends Dialog {
	private static Activity act;
	/**
	 * Count of selected cards. The start button is visible only while this is above zero.
	 */
	private static int activeOrders = 0;
	private static TableLayout tLayoutOrders;
	private static Button btnStart;
	/**
	 * Loaded in initFields; startJob reads the "start" and "startOut" values from it when it
	 * records backups.
	 */
	private static Properties p;
	private static ChangeOrderStatus cOStatus;

	public DialogShowAllOrders(Activity act, int theme) {
		super(act, theme);
		// The content is set in the constructor rather than in onCreate so that initFields can
		// find the views and fill the list right away.
		setContentView(R.layout.start_multi_orders);
		DialogShowAllOrders.act = act;
		// Reset because the static count would otherwise carry over selections from an earlier
		// instance.
		activeOrders = 0;
		initFields(act);
	}

	private void initFields(final Context c) {
		btnStart = (Button) findViewById(R.id.smObuttonStart);
		tLayoutOrders = (TableLayout) findViewById(R.id.smOTableLayoutOrders);
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Selected orders are started first. If there is no last known point, the
				// pending-data send is skipped.
				checkOrderToStart(c, tLayoutOrders);
				GeoPoint gPoint = Tools.getLastKnowGPoint(c);
				if(gPoint != null)
					locationObtained(gPoint);

				if(Start.tvSpeedometer!=null)
					Start.tvSpeedometer.setVisibility(View.VISIBLE);

				// activeOrders still holds the selection count at this point, so colors change
				// only when at least one card was chosen.
				if(activeOrders > 0 && cOStatus!= null)
					cOStatus.changeColors(true);

				Tools.removeNotificationArrive(getContext(), null);


                 cancel();
			}
		});

      showOrders();

      p = Tools.getPropertyFile(c);
      Tools.isServiceRunning(c, SrvcSpeedCtrl.class);
      ToolsDataBase.isTaskStarted(c);


      // The service is started only when no task is running yet and demo mode is off.
      boolean isTaskActive = ToolsDataBase.isTaskStarted(c);
      if(!isTaskActive && !Tools.isONLYDEMO) {
        Log.e("ShowAllOrders", "STARTING SERVICE");
        Tools.checkStartService(c);
      }

	}

	public void setChangeOrderStatus(ChangeOrderStatus cOStatus) {
		DialogShowAllOrders.cOStatus = cOStatus;
	}

	private static void showOrders() {
		LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		SQLiteDatabase db = ToolsDataBase.initDbRead(act);
		Cursor row = db.rawQuery("SELECT orderTask,vehicleInfo,orderInfo,id FROM data WHERE status='0'", null);
		if(row.moveToFirst()) {
			do{
				try {
					JSONObject jOrderTask = new JSONObject(row.getString(0));
					JSONArray jVehicleInfo = new JSONArray(row.getString(1));
					JSONObject jOrderInfo = new JSONObject(row.getString(2));

					// The code shown comes from the last vehicle element; an empty array throws
					// here, and that order gets no card.
					JSONObject jCode = jVehicleInfo.getJSONObject(jVehicleInfo.length() - 1);
					// Each value is split on commas: part 0 is shown as shipper or consignee and
					// part 1 as the facility. A value without a comma throws before addView, so no
					// card appears for that order.
					String[] loading = jOrderInfo.getString("loading").split(",");
					String[] unloading = jOrderInfo.getString("unloading").split(",");

					View v = inflater.inflate(R.layout.work_orders2, tLayoutOrders, false);
					((TextView) v.findViewById(R.id.wOtextViewCode)).setText(jCode.getString("code"));
					((TextView) v.findViewById(R.id.wOtextViewClient)).setText(jOrderTask.getString("contracterName"));
					((TextView) v.findViewById(R.id.wOtextViewShipper)).setText(loading[0]);
					((TextView) v.findViewById(R.id.wOtextView8Cnee)).setText(unloading[0]);
					((TextView) v.findViewById(R.id.wOtextViewFacilityOri)).setText(loading[1]);
					((TextView) v.findViewById(R.id.wOtextViewFacilityDes)).setText(unloading[1]);
					((TextView) v.findViewById(R.id.wOtextViewDateOri)).setText(Tools.getTimeFormat(act, jOrderTask.getString("pickupTime") + "000"));
					((TextView) v.findViewById(R.id.wOtextViewDateDes)).setText(Tools.getTimeFormat(act, jOrderTask.getString("deliveryTime") + "000"));
					// Equal values are shown once; otherwise both are shown, so "A1" and "B2"
					// display as "A1 - B2".
					if(jOrderInfo.getString("so").equals(jOrderInfo.getString("po")))
						((TextView) v.findViewById(R.id.wOtextViewPoso)).setText(jOrderInfo.getString("so"));
					else
						((TextView) v.findViewById(R.id.wOtextViewPoso)).setText(jOrderInfo.getString("so") + " - " + jOrderInfo.getString("po"));

					tLayoutOrders.addView(v);
					// The row id becomes the view id, which checkOrderToStart turns back into a
					// string for startJob. The card is added before this step, so a non-numeric id
					// leaves a card that cannot be selected.
					int rowId = Integer.parseInt(row.getString(3));
					v.setId(rowId);
					v.setOnClickListener(click);
				}catch (Exception e) {e.printStackTrace();}
			}while(row.moveToNext());
		}
		ToolsDataBase.closeAll(row, db);

		ToolsDataBase.checkTransfersTimer(act);
    }

	private static View.OnClickListener click = new View.OnClickListener() {
		@Override public void onClick(View v) {
				changeParentColor(v);
		}
	};

	private static void changeParentColor(View v) {
		// A null description means the card is not selected. Any non-null value marks it as
		// selected; the text "None" itself is never checked.
		if(v.getContentDescription() == null) {
			activeOrders++;
			v.setBackgroundResource(R.drawable.child_to_start);
			v.setContentDescription("None");
		}else {
			v.setBackgroundResource(R.drawable.child_empty);
			v.setContentDescription(null);
			activeOrders--;
		}
		// The counter is clamped at zero and the start button is hidden when nothing is selected.
		if(activeOrders < 1) {
      activeOrders = 0;
			btnStart.setVisibility(View.INVISIBLE);
		}else
			btnStart.setVisibility(View.VISIBLE);
	}

	private static void startJob(Context c, String idWorkOrder, String timeStamp) {
		String id = ToolsDataBase.getField(c, "userId", "user", null);
		SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
		// The result of pickUpContainer on orderTask decides whether the backup uses the
		// "startOut" or the "start" property.
		Cursor row = db.rawQuery("SELECT idc,orderTask FROM data WHERE id='" + idWorkOrder + "'", null);
		if(row.moveToFirst()) {
			if(ToolsDataBase.pickUpContainer(c, row.getString(1))) {
				Tools.backUp(db, id, row.getString(0), p.getProperty("startOut"), "F", timeStamp);
				ToolsDataBase.updateMovements(db, row.getString(0), new JSONObject());
			}else {
				Tools.backUp(db, id, row.getString(0), p.getProperty("start"), "F", timeStamp);
				ToolsDataBase.updateMovements(db, row.getString(0), new JSONObject());
			}
		}
		// The broadcast and the status change run even if no row matched. Status '3' keeps the
		// order out of the next status '0' list.
		c.sendBroadcast(new Intent("android.upd.viewz"));
		ToolsDataBase.updateTable(c, "data", "SET status='3' WHERE id='" + idWorkOrder + "'");
		ToolsDataBase.closeAll(row, db);
	}

	private void checkOrderToStart(Context c, ViewGroup parent) {
		Log.e("DialShowAllWO", "Check Order TO Start");
		// A single timestamp is shared by every order started in the same press.
		String timeStamp = Tools.getTimeStampInMillis();
		for (int x = 0; x < parent.getChildCount(); x++) {
			View child = parent.getChildAt(x);
			// Only direct children that are RelativeLayouts are examined; a card with any other
			// root type is never started.
			if (child instanceof ViewGroup) {
				ViewGroup vGroup = (ViewGroup) child;
				if (vGroup instanceof RelativeLayout) {
					RelativeLayout rLayout = (RelativeLayout) vGroup;
					try {
						Log.e("DialShowAllOrder", "Description: " + rLayout.getContentDescription());
						// Errors are caught per card, so one failing start does not stop the
						// others.
						if (rLayout.getContentDescription() != null) {
							startJob(c, rLayout.getId() + "", timeStamp);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void locationObtained(GeoPoint gPoint) {
		Tools.sendPedingData(act, false, oBSend, gPoint, null, false);
	}

	SendBackup.OnBackupSend oBSend = new SendBackup.OnBackupSend() {

		@Override
		public void updateLayout(boolean update) {
			if(cOStatus!= null)
				cOStatus.backUpSendit();
		}
    @Override public void onFinish() {}
  };

	@Override
	public void onBackPressed() {
    Log.e("ShowAllOrders", "obBackPressed");

    // Runs before super, and onStop calls it again when the dialog closes, so one back press can
    // run it twice.
    checkAll();
		super.onBackPressed();
	}

	/**
	 * The started-task branch casts act to Start, so when demo mode is off this path requires that
	 * the dialog was created from a Start activity.
	 */
	private void checkAll() {
    if(!ToolsDataBase.isTaskStarted(act)) {
      Log.e("ShowAllOrders", "Stopping Service");
      Tools.stopService(act, SrvcSpeedCtrl.class, getClass());
    }else {
      if(!Tools.isONLYDEMO) {
        Intent i = Tools.checkStartService(act);
        ((Start) act).bindService(i);
      }
    }
  }

	@Override
	protected void onStop() {
		checkAll();
		super.onStop();
	}

	/**
	 * Implemented by the caller and registered through setChangeOrderStatus to react to started
	 * orders and sent backups.
	 */
	public interface ChangeOrderStatus {
		void backUpSendit();
		void changeColors(boolean enable);
	}

}
