/*
 * Lists the tasks whose container is inside the geofence as rows in a table, and runs the arrival,
 * exit, signature and unhook flows for them. onCreateView stores the host activity in a static
 * field; initFields and loadSigns then read task rows from SQLite and build one child view per
 * task through addViews, and onResume builds an arrival dialog unless the status lookup returns
 * breakThis. A signature save or an unhook confirmation writes the new status to the data table,
 * queues a backup record and tries to send pending data. Static fields (activity, btnExit, both
 * dialogs, listUnloading) are shared between instances and with the static changeTask, which picks
 * the next task and swaps the fragment in the activity's container.
 */
package com.valderix.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valderix.dialogs.CargoInfo;
import com.valderix.dialogs.DialogCtmButtons;
import com.valderix.dialogs.MotivationMsg;
import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.services.SrvcSpeedCtrl;
import com.valderix.tools.MyDrawView;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class FragmentSign extends Fragment {

	private TableLayout tLayoutChilds;
	private static Button btnExit;
	/**
	 * Set in onCreateView. Every listener and changeTask use it as a Context, and changeTask casts
	 * it to FragmentActivity, so it must hold the hosting FragmentActivity before any of them run.
	 */
	private static Context activity;
	/**
	 * Held statically so closeDialog can cancel whichever dialog is on screen; onResume nulls
	 * dialogArrive before building a new one.
	 */
	private static DialogCtmButtons dialogArrive, dialogLeave;
	/**
	 * Codes, taken from the last vehicleInfo entry, of containers whose status lies in
	 * [loadingLeave, unloadingSignF). checkUnloadingFirst hides matching rows whose button shows
	 * the loading label, and restoreUnloadings shows them again once a code is removed.
	 */
	private static List<String> listUnloading;

	public FragmentSign() {
	}

	@Override
	public void onDetach() {
		// Cancels the open dialogs before detaching, so none stays open past the fragment's
		// attachment.
		closeDialog();
		super.onDetach();
	}

	/**
	 * Cancels both dialogs, each in its own try so a failure in one does not stop the rest. Then,
	 * if a container is moving and inside the geofence, the notification is shown again. A null
	 * dialog is skipped by its check.
	 */
	private void closeDialog() {

		// Arrive Dialog
		try {
			if (dialogArrive != null)
				dialogArrive.cancel();
			Log.e("frgSign", "Removing DIALOG");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Leave/Exit Dialog
		try {
			if (dialogLeave != null)
				dialogLeave.cancel();
		} catch (Exception e) {
		}

		try {
			if (dialogArrive != null)
				dialogArrive.cancel();
		} catch (Exception e) {
		}
		try {
			// getActivity can be null after detach; any exception from these calls is swallowed.
			if (ToolsDataBase.isAContainerMovingAndInside(getActivity()))
				Tools.showNotification(getActivity(), null);
		} catch (Exception e) {
		}
	}

	@Override
	public void onAttach(Context context) {
		Log.e("FrgSign", "Attached");
		super.onAttach(context);
	}

	@Override
	public void onResume() {
		// Read before closeDialog so the flag from the previous QR attempt decides both the dialog
		// title and whether the exit click is replayed.
		boolean failQR = Tools.getSharedBol(activity, "Info", "FailQR");
		closeDialog();

		// With the field nulled, the check below always passes and a fresh arrival dialog is
		// built.
		dialogArrive = null;

		Properties p = Tools.getPropertyFile(activity);
		// Looks up the status of a task at start or loadingLeave whose distance, cast to an
		// integer, is below the geofence radius.
		String status = ToolsDataBase.getField(activity, "status", "data",
				"(status='" + p.getProperty("start") + "' OR status='"
						+ p.getProperty("loadingLeave") + "') AND CAST"
						+ "(distance AS INTEGER)<" + Tools.geofence + ";");
		Log.e("FrgSign", "Onresume Status: " + status + " FailQR: " + failQR);
		// When the lookup returns breakThis, no arrival dialog is built. If the last QR read
		// failed, the exit flow starts by clicking btnExit, which initFields set during
		// onCreateView.
		if (status.equals("breakThis")
				&& !status.equals(p.getProperty("start"))
				&& !status.equals(p.getProperty("loadingLeave"))) {
			if (failQR)
				btnExit.performClick();
		} else {
			Log.e("FrgSign", "Dialog: " + dialogArrive);
			if (dialogArrive != null)
				Log.e("FrgSign", "Dialog: " + dialogArrive.isShowing());
			if (dialogArrive == null || dialogArrive != null
					&& !dialogArrive.isShowing())
				dialogArrive = getDialogEnter(failQR);
		}
		super.onResume();
	}

	/**
	 * Builds the arrival dialog and routes all three buttons to clickArrive, which tells them
	 * apart by view id. The title switches to the QR-not-valid text when the FailQR flag is set.
	 */
	private DialogCtmButtons getDialogEnter(boolean failQR) {
		String title;
		title = Tools.getStringResources(getActivity(), R.string.confirm_arrival);
		if (failQR)
			title = Tools.getString(activity, R.string.qr_not_valid);

		return new DialogCtmButtons(getActivity(), title,
				Tools.getStringResources(getActivity(),R.string.register_enter),
				Tools.getStringResources(getActivity(),R.string.pospone),
				clickArrive,
				Tools.getStringResources(getActivity(),R.string.whitout_qr),
				clickArrive,
				Tools.getStringResources(getActivity(),R.string.whit_qr),
				clickArrive);
	}

	/**
	 * Exit dialog shown when the signatures are not complete. Like getDialogExit, it sends every
	 * button to clickLeave and switches the title on FailQR.
	 */
	private DialogCtmButtons getDialogExitMissingSign() {
		String title;
		title = Tools.getStringResources(getActivity(), R.string.missing_signs);
		if (Tools.getSharedBol(activity, "Info", "FailQR"))
			title = Tools.getString(activity, R.string.qr_not_valid);

		return new DialogCtmButtons(getActivity(), title,
				Tools.getStringResources(getActivity(),R.string.exit_anyway),
				Tools.getStringResources(getActivity(),R.string.cancel),
				clickLeave,
				Tools.getStringResources(getActivity(),R.string.whitout_qr),
				clickLeave,
				Tools.getStringResources(getActivity(),R.string.whit_qr),
				clickLeave);
	}

	/**
	 * Exit confirmation used when all signatures are complete; its buttons go to clickLeave.
	 */
	private DialogCtmButtons getDialogExit() {
		String title;
		title = Tools.getStringResources(getActivity(), R.string.confirm);
		if (Tools.getSharedBol(activity, "Info", "FailQR"))
			title = Tools.getString(activity, R.string.qr_not_valid);

		return new DialogCtmButtons(getActivity(), title,
				Tools.getStringResources(activity,R.string.register_leave),
				Tools.getStringResources(getActivity(),R.string.cancel),
				clickLeave,
				Tools.getStringResources(getActivity(),R.string.whitout_qr),
				clickLeave,
				Tools.getStringResources(getActivity(),R.string.whit_qr),
				clickLeave);
	}

	View.OnClickListener clickArrive = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Postpone path: clears the FailQR and Noti flags, shows the notification and hands
			// control to Tools.frgControl, then closes the dialog.
			case R.id.dCBtextViewLeft:
				Log.e("FrgSign", "Click Posptpone " + getActivity());
				Tools.deleteSharedPreferencesField(activity, "Info", "FailQR");
				Tools.deleteSharedPreferencesField(activity, "Info", "Noti");
				Tools.showNotification(activity, null);
				Tools.frgControl(FragmentSign.this);
				if (dialogArrive != null)
					dialogArrive.cancel();
				break;
			// Registers arrival without a QR code. It uses the last known point, or the point
			// stored in the database in demo mode. With no point, sendArrivals gets a null
			// location.
			case R.id.dCBtextViewCenter:
				Tools.deleteSharedPreferencesField(activity, "Info", "FailQR");

				if (dialogArrive != null && dialogArrive.isShowing())
					dialogArrive.cancel();

				Tools.removeNotificationArrive(getActivity(), null);
				GeoPoint gPoint = Tools.getLastKnowGPoint(activity);
				if (Tools.isONLYDEMO)
					gPoint = ToolsDataBase.getPointFromDB(activity);
				if (gPoint != null)
					ToolsDataBase.sendArrivals(activity, gPoint, null);
				else
					ToolsDataBase.sendArrivals(activity, null, null);

				break;
			// Only a click inside dialogArrive reaches this case, so the field is set here. The
			// arrival scan passes 30 to the QR reader and the leave scan passes 32.
			case R.id.dCBtextViewRight:
				dialogArrive.cancel();
				closeDialog();

				Tools.deleteSharedPreferencesField(activity, "Info", "FailQR");
				Tools.deleteSharedPreferencesField(activity, "Info", "exiting");

				try {
					// An exception from starting the reader is ignored, which leaves the dialog
					// closed and no scan running.
					Tools.startQrReader(getActivity(), 30);
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Handles the exit dialog by view id. Left clears the exiting flag and cancels. Center leaves
	 * without a QR code through changeTask. Right starts the QR reader with 32.
	 */
	View.OnClickListener clickLeave = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dCBtextViewLeft:
				Tools.deleteSharedPreferencesField(activity, "Info", "exiting");
				dialogLeave.cancel();
				break;
			case R.id.dCBtextViewCenter:
				Tools.deleteSharedPreferencesField(activity, "Info", "exiting");
				// changeTask replaces the fragment, but the dialog still has to be dismissed
				// afterwards.
				changeTask(null, true);
				dialogLeave.cancel();
				break;
			case R.id.dCBtextViewRight:
				// The arrival dialog is cancelled both before and after closeDialog; dialogLeave
				// is cancelled inside closeDialog.
				if (dialogArrive != null) {
					dialogArrive.cancel();
				}
				closeDialog();
				if (dialogArrive != null) {
					dialogArrive.cancel();
				}
				Tools.deleteSharedPreferencesField(activity, "Info", "FailQR");
				Tools.deleteSharedPreferencesField(activity, "Info", "exiting");
				Tools.startQrReader(getActivity(), 32);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Allows exit only when at least one minute has passed since TimeSign. Example: a signature
	 * saved 20000 ms ago gives exitTime 20000, which lies in (0, 60000), so a timed message blocks
	 * the exit. A signature saved 90000 ms ago, or no saved time (default 60000), sets the exiting
	 * flag and builds the exit dialog.
	 */
	View.OnClickListener clickBtnRegisterExit = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			long exitTime = 60000;

			long timeSaved = Tools.getSharedLong(getContext(), "Info", "TimeSign");
			if (timeSaved != 0)
				exitTime = System.currentTimeMillis() - timeSaved;

			// A negative gap, from a saved time ahead of the clock, falls outside the range and
			// does not block.
			if (exitTime > 0 && exitTime < 60000) {
				MotivationMsg mMsg = new MotivationMsg(getActivity(), Tools.getString(getContext(), R.string.unable_exit),
						Tools.getString(getContext(), R.string.register_exit_minute));
				mMsg.setShowTimer();
				mMsg.show();
			} else {
				// Starting exiting callback
				Tools.saveSharedBool(activity, "Info", "exiting", true);

				// Alerting signs are missing
				if (!ToolsDataBase.isSignsComplete(activity))
					dialogLeave = getDialogExitMissingSign();
				else
					dialogLeave = getDialogExit();

			}

		}

	};
	DialogInterface.OnClickListener clickChangeTask = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			changeTask(null, true);

		}
	};
	/**
	 * Asks for a second confirmation: OK goes to clickOkExit, cancel to clickCancel.
	 */
	DialogInterface.OnClickListener clickOkLeaveSigns = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Tools.showDialogTwoButtons(getActivity(),
					Tools.getStringResources(activity, R.string.confirm),
					Tools.getStringResources(activity, R.string.exit_anyway),
					clickOkExit, clickCancel,
					Tools.getStringResources(activity, R.string.ok),
					Tools.getStringResources(activity, R.string.cancel));

		}
	};
	/**
	 * Clears the exiting flag, then moves to the next task as a leave.
	 */
	DialogInterface.OnClickListener clickOkExit = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Tools.deleteSharedPreferencesField(activity, "Info", "exiting");
			changeTask(null, true);
			dialog.cancel();

		}
	};
	/**
	 * Shared cancel for the two-button confirmations here and in setUnhookConfirmation. It drops
	 * the arrival notification and the exiting flag.
	 */
	DialogInterface.OnClickListener clickCancel = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Tools.removeNotificationArrive(getActivity(), null);

			Tools.deleteSharedPreferencesField(activity, "Info", "exiting");
			dialog.cancel();

		}
	};


	/**
	 * Opens the cargo details keyed by the clicked view's id, passed as a string.
	 */
	View.OnClickListener clickTxtTaskPacking = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Dialog d = new CargoInfo(getActivity(), v.getId() + "");
			d.show();
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Log.e("FrgSign", "CREATING VIEW");

		// Stored before initFields, because loadSigns, addViews and every listener read this
		// static field.
		activity = getActivity();

		View v = inflater.inflate(R.layout.collect_sign, container, false);

		initFields(v);

		Tools.removeNotificationArrive(getActivity(), null);

		return v;
	}

	private void initFields(View v) {

		tLayoutChilds = (TableLayout) v
				.findViewById(R.id.cStableLayoutChilds);


		// Static so onResume can replay a click on it.
		btnExit = (Button) v.findViewById(R.id.cSbuttonRegisterExit);
		btnExit.setOnClickListener(clickBtnRegisterExit);

		loadSigns();
	}

	/**
	 * Refills listUnloading and adds one row to tLayoutChilds for each task inside the geofence.
	 * With no rows, it pops the back stack and calls frgControl. Rows already in the table are not
	 * removed here, so a second call would add duplicates.
	 */
	private void loadSigns() {

		if (listUnloading == null)
			listUnloading = new ArrayList<String>();
		else
			listUnloading.clear();

		Properties p = Tools.getPropertyFile(activity);
		String start = p.getProperty("start");
		String finish = p.getProperty("finish");
		// loadingLeave and unloadingSignF must be integer strings, or parseInt throws and the
		// screen fails to build.
		int loadLimit = Integer.parseInt(p.getProperty("loadingLeave"));
		int unloadingSignF = Integer.parseInt(p.getProperty("unloadingSignF"));

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		SQLiteDatabase db = ToolsDataBase.initalizeDB(activity);

		// A company name that contains a fixed substring hides every signature button. Only the
		// first user row is checked.
		boolean hideSigns = false;
		Cursor row = db.rawQuery("SELECT companyName FROM user", null);
		if (row.moveToFirst())
			if (row.getString(0).toLowerCase(Locale.getDefault()).contains("corona"))
				hideSigns = true;

		ToolsDataBase.closeAll(row, null);

		// The bind arguments are start, loadingLeave twice, finish and the geofence radius, in
		// that order. Selected columns: 0 id, 1 vehicleInfo, 2 orderInfo, 3 status, 4 orderTask.
		row = db.rawQuery(ToolsDataBase.getQueryInsideGeo("id,vehicleInfo,orderInfo,status,orderTask"), new String[]{start, loadLimit + "", loadLimit
				+ "", finish, "" + Tools.geofence});

		Log.e("FrgSign", "ROW: " + row.getCount());

		if (row.moveToFirst()) {
			do {
				// Checking Status to determine if this Container its either availble to
				// Pick Up at destination or its trip its done
				int status = Integer.parseInt(row.getString(3));
				// A task accepted by pickUpContainer with a status below loadingLeave is built
				// with pickContainer true, which hides its sign and unhook controls.
				if (ToolsDataBase.pickUpContainer(activity, row.getString(4)) && status < loadLimit) {
					this.tLayoutChilds.addView(addViews(inflater, row, true, p, hideSigns));
				} else
					this.tLayoutChilds.addView(addViews(inflater, row, false, p, hideSigns));

				// A status in [loadingLeave, unloadingSignF) marks a container that is between
				// leaving the load site and finishing its unloading signatures. Its latest code is
				// queued so that its loading row can be hidden. With loadingLeave = 7 and
				// unloadingSignF = 10, statuses 7 through 9 qualify.
				if (status >= Integer.parseInt(p.getProperty("loadingLeave")) && status < unloadingSignF) {

					try {
						// The last element of the vehicleInfo array is taken as the current
						// equipment. A parse failure only leaves the code out of listUnloading.
						JSONArray jArray = new JSONArray(row.getString(1));
						JSONObject json = jArray.getJSONObject(jArray.length() - 1);
						listUnloading.add(json.getString("code"));
					} catch (Exception e) {
					}

				}

			} while (row.moveToNext());
		} else {
			// No task is inside the geofence, so this screen is left.
			getFragmentManager().popBackStack();
		}

		ToolsDataBase.closeAll(row, db);
		if (row.getCount() < 1)
			Tools.frgControl(this);

		// Loading rows are hidden only when some container is in the unloading window.
		if (listUnloading.size() > 0)
			checkUnloadingFirst();
	}

	/**
	 * Inflates one row and labels its sign button by status. loading or start pairs sign_loading
	 * with loading; loadingSignS pairs sign_unloading with loading; unloading or loadingLeave
	 * pairs sign_loading with unloading; unloadingSignS pairs sign_unloading with unloading. Any
	 * other status makes the button invisible.
	 */
	private View addViews(LayoutInflater inflater, Cursor row,
						  boolean pickContainer, Properties p, boolean hideSigns) {
		View v = inflater.inflate(R.layout.frg_sign_child, tLayoutChilds,
				false);
		boolean corona = false;
		// Set correspond sign basen on its status
		String status = row.getString(3);
		if (status.equals(p.getProperty("loading"))
				|| status.equals(p.getProperty("start"))) {
			((Button) v.findViewById(R.id.fsCbuttonSign)).setText(activity
					.getResources().getString(R.string.sign_loading)
					+ " "
					+ activity.getResources().getString(R.string.loading));
		} else if (status.equals(p.getProperty("loadingSignS"))) {
			((Button) v.findViewById(R.id.fsCbuttonSign)).setText(activity
					.getResources().getString(R.string.sign_unloading)
					+ " "
					+ activity.getResources().getString(R.string.loading));
		} else if (status.equals(p.getProperty("unloading"))
				|| status.equals(p.getProperty("loadingLeave"))) {
			((Button) v.findViewById(R.id.fsCbuttonSign)).setText(activity
					.getResources().getString(R.string.sign_loading)
					+ " "
					+ activity.getResources().getString(R.string.unloading));
		} else if (status.equals(p.getProperty("unloadingSignS"))) {
			((Button) v.findViewById(R.id.fsCbuttonSign)).setText(activity
					.getResources().getString(R.string.sign_unloading)
					+ " "
					+ activity.getResources().getString(R.string.unloading));
		} else {
			v.findViewById(R.id.fsCbuttonSign).setVisibility(View.INVISIBLE);
		}
		// Setting View Information properly
		String equip = "";
		try {
			// The row's content description becomes the equipment code, which checkUnloadingFirst
			// and restoreUnloadings match against listUnloading.
			JSONArray jVehicleInfo = new JSONArray(row.getString(1));
			JSONObject json = jVehicleInfo.getJSONObject(jVehicleInfo.length() - 1);
			equip = json.getString("code") + " " + json.getString("tipo");
			v.setContentDescription(json.getString("code"));
			// If any JSON read fails, the rest of this block is skipped, leaving the text empty,
			// no cargo listener and corona false.
			JSONObject jOrderInfo = new JSONObject(row.getString(2));
			((TextView) v.findViewById(R.id.fsCtextViewTxt)).setText(Html
					.fromHtml("<b><u>" + equip + "</><b><br>"
							+ jOrderInfo.getString("po") + " / "
							+ jOrderInfo.getString("so") + "</br></u>"));
			// The text and unhook views carry the task id, read back by CargoInfo and
			// setUnhookConfirmation.
			v.findViewById(R.id.fsCtextViewTxt).setContentDescription(
					row.getString(0));
			v.findViewById(R.id.fsCimageViewUnhook).setContentDescription(
					row.getString(0));
			v.findViewById(R.id.fsCtextViewTxt).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Show the cargo information for this task id
							Dialog d = new CargoInfo(v.getContext(), v
									.getContentDescription().toString());
							d.show();
						}
					});
			JSONObject jsonTask = new JSONObject(row.getString(4));
			// A contractor name containing a fixed substring sets corona, which hides the sign
			// button below.
			if (jsonTask.has("contracterName") && jsonTask.getString("contracterName").toLowerCase(Locale.getDefault()).contains("gpo_modelo"))
				corona = true;
		} catch (Exception e) {
		}

		// The row's view id is the task id, read back by startSignature through getId, so the id
		// column must parse as an int.
		v.setId(Integer.parseInt(row.getString(0)));
		v.findViewById(R.id.fsCimageViewEvent).setContentDescription(
				row.getString(0));

		if (hideSigns || corona)
			v.findViewById(R.id.fsCbuttonSign).setVisibility(View.INVISIBLE);

		// The unhook icon is always GONE, so the INVISIBLE set for pickContainer below does not
		// bring it back.
		v.findViewById(R.id.fsCimageViewUnhook).setVisibility(View.GONE);

		v.findViewById(R.id.fsCbuttonSign).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The button's grandparent is the row view that carries the task id.
						// findViewById on the button returns the button itself, since the ids
						// match.
						startSignature(activity, (View) v.getParent()
								.getParent(), v.findViewById(R.id.fsCbuttonSign));
					}
				});
		v.findViewById(R.id.fsCimageViewUnhook).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setUnhookConfirmation(v);

					}
				});

		v.findViewById(R.id.fsCimageViewEvent).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Stores the row's task id as the current item before switching to the
						// notifications fragment.
						Tools.saveShared(getActivity(), "Info", "Item", v
								.getContentDescription().toString());
						Start.startFragmentChange(new FragmentNotifications(),
								true);

					}
				});

		// Avoiding picking up a container while still on the trip
		if (pickContainer) {
			v.findViewById(R.id.fsCbuttonSign).setVisibility(View.INVISIBLE);
			v.findViewById(R.id.fsCimageViewUnhook).setVisibility(
					View.INVISIBLE);
		}
		return v;

	}

	/**
	 * Opens a full-screen drawing dialog. On save it moves the task one signature step forward,
	 * stores the drawing, records backup and event entries and then updates the row's button.
	 */
	private void startSignature(final Context context, final View v,
			final View btn) {
		final Properties p = Tools.getPropertyFile(context);
		final Dialog dial = new Dialog(context,
				android.R.style.Theme_Translucent_NoTitleBar);
		dial.setContentView(R.layout.firma);
		dial.show();
		final MyDrawView myView = (MyDrawView) dial
				.findViewById(R.id.FdrawSign);
		Button btnClean = (Button) dial.findViewById(R.id.FbuttonClean);
		btnClean.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myView.clear();
			}
		});
		TextView tvCode = (TextView) dial.findViewById(R.id.FtextViewCode);
		tvCode.setText(v.getContentDescription());

		Button btnSave = (Button) dial.findViewById(R.id.FbuttonGrabar);
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String statusCode = "";
				// Each save moves the task one signature step forward: loading or start to loadingSignS
				// to loadingSignF, and unloading or loadingLeave to unloadingSignS to unloadingSignF.
				// For any other status statusCode stays empty, and that empty value is still written.
				String status = ToolsDataBase.getField(context, "status",
						"data", "id='" + v.getId() + "'");
				if (status.equals(p.getProperty("loading")) || status.equals(p.getProperty("start"))) {
					statusCode = p.getProperty("loadingSignS");
				} else if (status.equals(p.getProperty("loadingSignS"))) {
					statusCode = p.getProperty("loadingSignF");
				} else if (status.equals(p.getProperty("unloading")) || status.equals(p.getProperty("loadingLeave"))) {
					statusCode = p.getProperty("unloadingSignS");
				} else if (status.equals(p.getProperty("unloadingSignS"))) {
					statusCode = p.getProperty("unloadingSignF");
				}
				// The status is written before the event and backup are built, so both carry the
				// new status code.
				ToolsDataBase.updateTable(context, "data",
						" SET status='" + statusCode + "' " + "WHERE id='"
								+ v.getId() + "'");
				String idc = ToolsDataBase.getField(context, "idc", "data",
						"id='" + v.getId() + "'");
				String driverId = ToolsDataBase.getDriverId(context);

				SQLiteDatabase db = ToolsDataBase.initalizeDB(context);
				String image = Tools.saveImage(context, myView);
				String timeStamp = Tools.getTimeStampInMillis();
				JSONObject jsonTemp = Tools.getBasicJSON(driverId, idc,
						timeStamp, statusCode, image);
				// The backup is skipped when the JSON could not be built; saveEvent and
				// updateMovements still run.
				if (jsonTemp != null) {
					Tools.backUp(db, "GROUP", "0", "15", "" + jsonTemp,
							timeStamp);
				}
				Tools.saveEvent(db, driverId, idc, statusCode, image,
						Tools.getTimeStampInMillis());

				ToolsDataBase.updateMovements(db, idc, jsonTemp);
				// A send is tried only when the backup table has rows.
				int back = ToolsDataBase.getCount(context, "backup");
				if (back > 0) {
					Tools.sendPedingData(context, false, null,
							Tools.getLastKnowGPoint(context), null, false);
				}
				dial.cancel();

				// After a first signature the button shows the second-signature label. After a
				// second signature, or an empty status code, the button hides and the container's
				// code leaves listUnloading, so restoreUnloadings can show a loading row that had
				// been hidden.
				if (statusCode.equals(p.getProperty("loadingSignS")))
					((Button) btn).setText(v.getContext().getResources().getString(R.string.sign_unloading)
							+ " "
							+ v.getContext().getResources().getString(R.string.loading));
				else if (statusCode.equals(p.getProperty("unloadingSignS")))
					((Button) btn).setText(v.getContext().getResources().getString(R.string.sign_unloading)
							+ " "
							+ v.getContext().getResources().getString(R.string.unloading));
				else {
					btn.setVisibility(View.INVISIBLE);
					String vehicleInfo = ToolsDataBase.getField(context, "vehicleInfo", "data",
							"id='" + v.getId() + "'");
					try {
						JSONArray jArray = new JSONArray(vehicleInfo);
						JSONObject json = jArray.getJSONObject(jArray.length() - 1);
						listUnloading.remove(json.getString("code"));
					} catch (Exception e) {
					}
					restoreUnloadings();
				}
			}
		});

		// Lets the back key close the dialog without saving.
		dial.setCancelable(true);
	}

	/**
	 * Asks to confirm unhooking the container whose code comes from the task's last vehicleInfo
	 * entry. On OK it records an unhook event, sets the task to finish with an empty distance and
	 * removes its row. If the table is then empty, it opens the next task or the work orders list.
	 */
	private void setUnhookConfirmation(final View v) {
		String code = "";
		try {
			String vehicleInfo = ToolsDataBase.getField(activity, "vehicleInfo", "data",
					"id='" + v.getContentDescription() + "'");
			JSONArray jArray = new JSONArray(vehicleInfo);
			code = jArray.getJSONObject(jArray.length() - 1).getString("code");
		} catch (Exception e) {
		}

		final Properties p = Tools.getPropertyFile(activity);
		Tools.showDialogTwoButtons(activity,
				Tools.getStringResources(activity, R.string.confirm), Tools
						.getStringResources(activity, R.string.unhook_title)
						+ " " + code, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// statusCode and location stay empty when the task JSON or status cannot
						// be parsed; the backup is still written with those empty values.
						String statusCode = "", location = "";
						int taskId = Integer.parseInt(v
								.getContentDescription().toString());
						// Fallback driver id, used when the user table has no row.
						String driverId = "666";
						SQLiteDatabase db = ToolsDataBase
								.initalizeDB(activity);
						Cursor row = db.rawQuery(
								"SELECT userId FROM user", null);
						if (row.moveToFirst())
							driverId = row.getString(0);

						row.close();
						row = db.rawQuery(
								"SELECT orderTask,status,idc FROM data WHERE id='"
										+ taskId + "'", null);
						if (row.moveToFirst()) {
							try {
								JSONObject json = new JSONObject(row
										.getString(0));
								int status = Integer.parseInt(row
										.getString(1));
								int loadLimit = Integer.parseInt(p
										.getProperty("loadingLeave"));
								statusCode = p.getProperty("unhook");
								// Statuses below loadingLeave use the loading location type; all
								// others use the unloading one.
								if (status < loadLimit)
									location = json
											.getString("locationLoadingType");
								else
									location = json
											.getString("locationUnloadingType");
							} catch (Exception e) {
							}
							String timeStamp = Tools.getTimeStampInMillis();
							JSONObject json = Tools.getBasicJSON(driverId,
									row.getString(2), timeStamp, statusCode,
									location + ",1");
							if (json != null)
								Tools.backUp(activity, "GROUP", "0", "15", json
										+ "", timeStamp);
							db.execSQL("UPDATE data SET status='"
									+ p.getProperty("finish")
									+ "',distance='' WHERE id='" + taskId
									+ "';");
							// Removes the row view, which is the grandparent of the unhook icon.
							tLayoutChilds.removeView((View) v.getParent()
									.getParent());
							int backs = ToolsDataBase.getCount(activity,
									"backup");
							GeoPoint gPoint = Tools.getLastKnowGPoint(activity);
							if (backs > 0) {

								Tools.sendPedingData(activity, false, null,
										gPoint, null, false);
							}

							// The speed-control service stops once no task is started.
							if (!ToolsDataBase.isTaskStarted(getContext())) {
								Tools.stopService(getContext(), SrvcSpeedCtrl.class,
										FragmentSign.class);
							}
						}

						ToolsDataBase.closeAll(row, db);
						// This check sits outside the moveToFirst block, so it also runs when the
						// task row was not found.
						if (tLayoutChilds.getChildCount() < 1) {
							String newId = ToolsDataBase
									.getField(activity, "id", "data",
											"CAST(status AS INTEGER)>"
													+ p.getProperty("start"));
							// breakThis here means no task has a status above start, so all
							// fragments are cleared and the work orders list is shown.
							if (newId.equals("breakThis")) {
								try {
									Tools.cleanBackStack(getActivity().getSupportFragmentManager());
									Tools.cleanAllFrgs(getActivity().getSupportFragmentManager());
								} catch (Exception e) {
								}
								getActivity().getSupportFragmentManager().beginTransaction().replace(R.id
										.SContainer, new FragmentWorkOrders()).addToBackStack(FragmentWorkOrders.class
										.getSimpleName()).commitAllowingStateLoss();

							} else {
								// Otherwise the id that was found becomes the current item, and
								// control goes back.
								Tools.saveSharedPreferences(activity, "Info",
										"Item", newId);
								Tools.getBack(FragmentSign.this);
							}
						}
					}
				}, clickCancel, Tools.getStringResources(activity,
						R.string.ok), Tools.getStringResources(activity,
						R.string.cancel));

	}

	/**
	 * Static, so it depends on the activity saved by the last onCreateView. It clears the
	 * current-task preferences and asks changeToNextTask for the next task. It then shows either
	 * the work orders list with a finish message or the animation fragment with a leaving message.
	 */
	public static void changeTask(List<String> listValidIdc, boolean leaving) {
		Tools.removeNotificationArrive(activity, null);

		// Removing Shared Preferences of the current task
		Tools.deleteSharedPreferencesField(activity, "Info", "OneT");
		Tools.deleteSharedPreferencesField(activity, "Info", "FailQR");

		GeoPoint gPoint = Tools.getLastKnowGPoint(activity);
		if (Tools.isONLYDEMO)
			gPoint = ToolsDataBase.getPointFromDB(activity);

		Fragment frg;
		// Look up for the NextTask
		if (!ToolsDataBase.changeToNextTask(activity, gPoint, listValidIdc,
				leaving)) {
			// The resource must contain a newline, since split[0] becomes the title and split[1]
			// the text; without one, split[1] throws.
			String[] split = Tools.getStringResources(activity,R.string
					.message_finish).split("\n");
			new MotivationMsg(activity, split[0], split[1]).show();

			frg = new FragmentWorkOrders();
		} else {
			if (gPoint != null)
				Tools.sendPedingData(activity, false, null, gPoint, null, false);

			// Get the new Id and save it
			Properties p = Tools.getPropertyFile(activity);
			// The new current item is a task whose status lies strictly between start and finish.
			String newId = ToolsDataBase.getField(activity, "id", "data",
					" CAST(status AS INTEGER)>" + p.getProperty("start")
							+ " AND CAST(status AS INTEGER)<"
							+ p.getProperty("finish"));
			Tools.saveSharedPreferences(activity, "Info", "Item", newId);

			String[] split = Tools.getStringResources(activity,R.string
					.message_leaving).split("\n");
			if (activity != null)
				new MotivationMsg(activity, split[0], split[1]).show();

			frg = new FragmentAnimation();
		}

		if (activity != null) {
			Tools.checkStartService(activity);
		}

		// The cast requires activity to be a FragmentActivity.
		if (activity != null &&
				FragmentActivity.class.cast(activity).getSupportFragmentManager() != null) {
			// Moving to the work orders list clears the back stack and all fragments first.
			if (frg.getClass().getSimpleName().equals(FragmentWorkOrders.class.getSimpleName())) {
				try {
					Tools.cleanBackStack(FragmentActivity.class.cast(activity).getSupportFragmentManager());
					Tools.cleanAllFrgs(FragmentActivity.class.cast(activity).getSupportFragmentManager());
				} catch (Exception e) {
				}
			}

			try {
				// commitAllowingStateLoss allows the switch even after the state was saved. If it
				// throws, Start.startFragmentChange is tried with the animation fragment.
				FragmentActivity.class.cast(activity).getSupportFragmentManager().beginTransaction()
						.replace(R.id.SContainer, frg).addToBackStack(frg.getClass().getSimpleName()).commitAllowingStateLoss();
			} catch (Exception e) {
				try {
					if (activity != null)
						Start.startFragmentChange(new FragmentAnimation(), false);
				} catch (Exception e1) {
				}
			}
		}
	}

	/**
	 * Hides each row whose equipment code is in listUnloading and whose button label contains the
	 * loading string, leaving that container's other rows shown.
	 */
	private void checkUnloadingFirst() {
		for (int x = 0; x < tLayoutChilds.getChildCount(); x++) {
			View child = tLayoutChilds.getChildAt(x);
			if (listUnloading.contains(String.valueOf(child.getContentDescription())))
				if (((Button) child.findViewById(R.id.fsCbuttonSign)).getText()
						.toString()
						.contains(activity.getResources().getText
								(R.string.loading)))
					child.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows each GONE row again whose code is no longer in listUnloading. Visible rows and rows
	 * still listed are left as they are.
	 */
	private void restoreUnloadings() {
		for (int x = 0; x < tLayoutChilds.getChildCount(); x++) {
			View child = tLayoutChilds.getChildAt(x);
			if (child.getVisibility() == View.GONE
					&& !listUnloading.contains(child.getContentDescription()
					.toString()))
				child.setVisibility(View.VISIBLE);

		}
	}

}
