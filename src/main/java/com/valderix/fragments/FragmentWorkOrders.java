/*
 * Shows the driver's work orders as cards built from the local data table, styled by each order's
 * status, and sends taps on them to the signing, animation, notification or re-hook flows. Most
 * state is static (table layout, context, activity, properties), so static helpers such as
 * reloadOrders can redraw from the web-service task, dialogs and callbacks on the Start activity.
 * onCreateView must run first to set that state, then either starts a WsGetWorkOrders fetch when
 * the table is empty or draws at once. onResume registers GPS and update callbacks on Start, and
 * onStop clears them.
 */
package com.valderix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valderix.dialogs.DialogShowAllOrders;
import com.valderix.dialogs.DisplayErrors;
import com.valderix.dialogs.MenuOperator;
import com.valderix.dialogs.Resting;
import com.valderix.getters_and_setters.AdapterWorkOrders2;
import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.services.SrvcSpeedCtrl;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;
import com.valderix.ws_calls.WsGetWorkOrders;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentWorkOrders extends Fragment {

    static ArrayAdapter<AdapterWorkOrders2> ada;
    /**
     * Public static handle to the records label, set in each onCreateView.
     */
    public static TextView tvRegisters;
    private static ImageView iViewPlay, imgRest;
    static AlertDialog alert;
    static List<String> listId = new ArrayList<>(), listStatus;
    static int rows = 0;
    static boolean showfirst = true;
    /**
     * reloadOrders does nothing while this is null, which is the case until the first
     * onCreateView.
     */
    public static Activity act;
    /**
     * Activity context kept statically, because every static helper and listener here reads it to
     * reach the database, preferences and resources.
     */
    private static Context context;
    /**
     * Status codes loaded in onCreateView; click and changeParentColor compare statuses against
     * these values. showOrders loads its own local copy instead.
     */
    private static Properties p;
    /**
     * Resting dialog opened from onResume when the Rest preference exists; onStop cancels it if it
     * is still showing.
     */
    private static Resting rest;

    /**
     * Holds one card per drawn order. Each card's view id is set to its row id in data, and click,
     * trasfer, reloadColors and updateLayoutText depend on that mapping to find the card for a
     * row.
     */
    private static TableLayout tLayoutChilds;

    /**
     * Positive button of the profile-photo prompt that checkStatus shows; it starts
     * Tools.takePicture with request code 1888.
     */
    static DialogInterface.OnClickListener clickOk = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Tools.takePicture(context, "foto", 1888);
        }
    };

    static DialogInterface.OnClickListener clickCancel = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };

    static DialogInterface.OnClickListener clickCancelRestoreX = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };

    /**
     * Shared by cards, the records strip and the notification and chat labels. The strip opens
     * signing. The labels store the row id held in their content description under Info/Item, then
     * open notifications. Any other view is a card whose view id is the row id.
     */
    private static View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.wO2linearLayoutRecords) {
                Start.startFragmentChange(new FragmentSign(), true);
            } else if (v.getId() == R.id.wOtextViewNotifications || v.getId() == R.id.wOtextViewChat) {
                Tools.saveShared(context, "Info", "Item", v.getContentDescription().toString());
                Start.startFragmentChange(new FragmentNotifications(), true);
            } else {
                int position = v.getId();
                // The row id is stored before any branch runs, so it is saved even when the order
                // turns out to be finished or missing.
                Tools.saveSharedPreferences(context, "Info", "Item", position + "");
                // Status is read before the new-order badge is cleared. A badge card with status
                // "00" is therefore judged by "00", which parses to 0 and falls through to the
                // taskInside check.
                String status = ToolsDataBase.getField(context, "status", "data", "id='" + position + "'");
                boolean taskInside = ToolsDataBase.isTaskInside(context, "AND id='" + position + "'");
                // The badge is visible only on status "00" cards. Tapping such a card hides the
                // badge and writes status '0' to the row.
                if (v.findViewById(R.id.wOtextViewNewOrder).getVisibility() == View.VISIBLE) {
                    v.findViewById(R.id.wOtextViewNewOrder).setVisibility(View.GONE);
                    ToolsDataBase.updateTable(context, "data", "SET status='0' WHERE id='" + position + "';");
                }

                // A null status only shows a toast and opens nothing.
                if (status == null) {
                    Tools.tos(context, "No ahi informacion");
                } else if (status.equals(p.getProperty("finish"))) {
                    Tools.tos(context, Tools.getStringResources(context, R.string.job_finish));
                } else if (status != null && Integer.parseInt(status) > 1000) {
                    // Statuses above 1000 mark a temporarily unhooked container
                    Tools.showDialogTwoButtons(context, "Contenedor desenganchado", "Reenganchar el contenedor?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On confirm, the card's id goes to checkIdcToUnhookTempo with true,
                            // then the cards are recoloured in place rather than rebuilt.
                            ToolsDataBase.checkIdcToUnhookTempo(context, v.getId() + "", true);
                            reloadColors();
                        }
                    }, clickCancel, Tools.getString(context, R.string.ok), Tools.getString(context, R.string.cancel));

                } else if (taskInside) {
                    // A task already inside for this row goes straight to signing; otherwise the
                    // animation fragment opens.
                    Start.startFragmentChange(new FragmentSign(), true);
                } else {
                    Start.startFragmentChange(new FragmentAnimation(), true);
                }
                Log.e("", "SaveItem: " + position);
            }
        }
    };
    /**
     * Callbacks from WsGetWorkOrders. isFinished clears and redraws whatever the value of end.
     */
    WsGetWorkOrders.FinishAsync fAsync = new WsGetWorkOrders.FinishAsync() {
        @Override
        public void isFinished(boolean end) {
            Log.e("FrgWO", "Thread GetWO Finish");
            tLayoutChilds.removeAllViews();
            showOrders();
        }

        @Override
        public void alreadyStarted() {
            // Binds the service from checkStartService unless demo mode is set. Any exception is
            // swallowed, including a null activity or one that is not a Start.
            try {
                if (!Tools.isONLYDEMO)
                 ((Start) getActivity()).bindService(Tools.checkStartService(context));
            } catch (Exception e) {
            }
        }

        @Override
        public void trasfer(List<String> list) {
            // Each string is parsed as a row id, and the first card with that view id turns red.
            // Ids with no card change nothing, and a non-numeric string throws
            // NumberFormatException out of the loop.
            for (String str : list) {
                for (int y = 0; y < tLayoutChilds.getChildCount(); y++) {
                    if (tLayoutChilds.getChildAt(y).getId() == Integer.parseInt(str)) {
                        tLayoutChilds.getChildAt(y).setBackgroundResource(R.color.red);
                        break;
                    }
                }
            }
        }
    };

    /**
     * Toolbar buttons. Menu opens MenuOperator with an animation and closes on an outside touch.
     * Rest opens a new Resting dialog. Play opens the all-orders dialog wired to cOStatus. Sync
     * starts a fresh fetch.
     */
    View.OnClickListener clickView = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fwOimageViewMenu:
                    Dialog d = new MenuOperator(getActivity());
                    d.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    d.setCanceledOnTouchOutside(true);
                    d.show();
                    break;
                case R.id.fwOimageViewRest:
                    new Resting(getActivity()).show();
                    break;
                case R.id.fwOimageViewPlay:
                    // Reuses d from the Menu case, which is legal because the whole switch block
                    // is one scope.
                    d = new DialogShowAllOrders(getActivity(), android.R.style.Theme_Light_NoTitleBar);
                    d.setCancelable(true);
                    ((DialogShowAllOrders) d).setChangeOrderStatus(cOStatus);
                    d.show();
                    break;
                // Sync fetches even when data already has rows, unlike checkStatus, and redraws
                // through fAsync.isFinished.
                case R.id.fwOimageViewSync:
                    String driverId = ToolsDataBase.getDriverId(context);
                    WsGetWorkOrders wO = new WsGetWorkOrders(context, driverId);
                    wO.setFinishAsync(fAsync);
                    wO.execute();
                    break;
            }
        }
    };
    /**
     * Only a long press on the menu button does anything here. Returning true consumes the press,
     * so the short click does not also open the menu.
     */
    View.OnLongClickListener clickSpecial = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.fwOimageViewMenu:
                    new DisplayErrors(getActivity(), "backup").show();
                    return true;
            }
            // For other ids, returning false leaves normal click handling in place.
            return false;
        }
    };
    /**
     * changeColors(true) shows Rest again, recolours the cards in place, then hides Play and
     * broadcasts the view update when the status-0 lookup yields "breakThis", the same test as
     * checkOrdersAvailable. changeColors(false) does nothing.
     */
    private DialogShowAllOrders.ChangeOrderStatus cOStatus = new DialogShowAllOrders.ChangeOrderStatus() {
        @Override
        public void changeColors(boolean change) {
            Log.e("FrgWO", "Update Layout");
            if (change) {
                imgRest.setVisibility(View.VISIBLE);
                reloadColors();
                String availables = ToolsDataBase.getField(context, "status", "data", "status=0");
                Log.e("FrgWO", "Availables: " + availables);
                if (availables.equals("breakThis")) {
                    iViewPlay.setVisibility(View.INVISIBLE);
                    getActivity().sendBroadcast(new Intent("android.upd.viewz"));
                }
            }
        }

        @Override
        public void backUpSendit() {
            // backUpSendit only broadcasts the view-update intent.
            getActivity().sendBroadcast(new Intent("android.upd.viewz"));
        }
    };

    /**
     * Registered on Start in onResume and cleared in onStop. Only onArrive acts, with a full
     * redraw; onLocationChange only logs.
     */
    Start.GpsTasks gTask = new Start.GpsTasks() {
        @Override
        public void isLeaving() {

        }

        @Override
        public void onArrive() {
            reloadOrders();
        }

        @Override
        public void onLocationChange(Location location) {
            Log.e("FrgWO", "Location Has Change: " + location);
        }

        @Override
        public void rotation(float degress) {

        }

    };

    /**
     * Start calls updLayout; a full redraw follows, posted to the UI thread by reloadOrders.
     */
    Start.UpdateOrders uOrders = new Start.UpdateOrders() {
        @Override
        public void updLayout() {
            Log.e("FrgWO", "Distance Updating Layout");
            reloadOrders();
        }
    };

    @Override
    public void onResume() {
        // Without coarse location permission the back stack is cleaned and none of the setup below
        // runs, but super.onResume is still called.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            Tools.cleanBackStack(getFragmentManager());
        } else {

            Fragment f;
            for (Fragment frg : getActivity().getSupportFragmentManager().getFragments()) {
                try {
                    f = frg;
                    Class c = f.getClass();
                    if (c == FragmentAnimation.class)
                        ;
                } catch (Exception e) {
                    Log.e("FWO", "Frg NULL");
                }
            }
            // reloadOrders only posts a redraw to the UI thread, so the child-count check below
            // still sees the cards already there.
            getActivity().sendBroadcast(new Intent("android.upd.viewz"));
            checkOrdersAvailable();
            reloadOrders();
            // Presence of the Rest key is enough to reopen the resting dialog, whatever its value.
            if (getContext().getSharedPreferences("Info", Context.MODE_PRIVATE).contains("Rest")) {
                rest = new Resting(getActivity());
                rest.show();
            }
            // While a task is inside, Rest is hidden. onCreateView also hides it when no task has
            // started, and changeColors can show it again.
            if (ToolsDataBase.isTaskInside(getActivity().getApplicationContext())) {
                imgRest.setVisibility(View.INVISIBLE);
            }
            // showOrders runs at once only when the table is empty. For example, on a first resume
            // after checkStatus started a fetch, the empty table is drawn here and again by the
            // posted redraw.
            if (tLayoutChilds.getChildCount() < 1) {
                showOrders();
            }
            ((Start) getActivity()).setGTasks(gTask);
            ((Start) getActivity()).setUpdateOrders(uOrders);

            String demo = ToolsDataBase.getDriverId(context);
            Log.e("START", "DriverId: " + demo);

            // The driver ids Debug and Debug2 stop the speed service and set the static demo flag.
            // alreadyStarted checks that flag before binding. Nothing here clears the flag.
            if (demo != null && (demo.equals("Debug") || demo.equals("Debug2"))) {
                Tools.stopService(context, SrvcSpeedCtrl.class, FragmentWorkOrders.class);
                Tools.isONLYDEMO = true;
            }
            Log.e("FrgWO", "onResume");

        }


        super.onResume();
    }

    @Override
    public void onStop() {
        // Both callbacks are cleared so Start stops calling into this fragment once it is stopped.
        Log.e("FrgWO", "onStop");
        ((Start) getActivity()).setGTasks(null);
        ((Start) getActivity()).setUpdateOrders(null);
        if (rest != null && rest.isShowing())
            rest.cancel();
        super.onStop();
    }

    /**
     * This can only hide Play. showOrders later sets its visibility either way from a count of
     * status 0 and 00 rows.
     */
    private void checkOrdersAvailable() {
        if (ToolsDataBase.getField(context, "status", "data", "status=0").equals("breakThis")) {
            iViewPlay.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Any views already in the container are removed before the new layout is inflated.
        container.removeAllViews();
        // The static context and activity are set here, before any helper or listener can use
        // them.
        context = getActivity();
        act = getActivity();
        View v = inflater.inflate(R.layout.frg_work_orders, container, false);
        tLayoutChilds = (TableLayout) v.findViewById(R.id.fwOTableLayoutOrders);
        tvRegisters = (TextView) v.findViewById(R.id.fwOtextViewRecords);
        iViewPlay = (ImageView) v.findViewById(R.id.fwOimageViewPlay);
        imgRest = (ImageView) v.findViewById(R.id.fwOimageViewRest);
        v.findViewById(R.id.fwOimageViewMenu).setOnClickListener(clickView);
        v.findViewById(R.id.fwOimageViewMenu).setOnLongClickListener(clickSpecial);
        v.findViewById(R.id.fwOimageViewPlay).setOnClickListener(clickView);
        v.findViewById(R.id.fwOimageViewSync).setOnClickListener(clickView);
        imgRest.setOnClickListener(clickView);
        // Rest stays hidden until a task has started.
        if (!ToolsDataBase.isTaskStarted(getContext())) {
            imgRest.setVisibility(View.INVISIBLE);
        }
        iViewPlay.setOnClickListener(clickView);
        // Must load before checkStatus, because showOrders reaches changeParentColor, which reads
        // the static p.
        p = Tools.getPropertyFile(context);
        checkStatus();
        return v;
    }

    /**
     * Prompts for a profile photo when the stored pic is shorter than 10 characters. Because alert
     * is static and nothing here resets it, the prompt appears at most once while the class stays
     * loaded.
     */
    private void checkStatus() {
        String pic = ToolsDataBase.getField(context, "pic", "user", null);
        if (pic.length() < 10 && alert == null) {
            alert = Tools.showDialogTwoButtons(context, Tools.getStringResources(context, R.string.add_pic_title), Tools.getStringResources(context, R.string.change_pic_message), clickOk, clickCancel, Tools.getStringResources(context, R.string.ok), Tools.getStringResources(context, R.string.cancel));
        }
        // An empty data table triggers a fetch, and fAsync draws the orders when it finishes;
        // otherwise the orders are drawn now.
        if (ToolsDataBase.getCount(context, "data") < 1) {
            String driverId = ToolsDataBase.getDriverId(context);
            Log.e("FrgWork", "Id2: " + driverId);
            WsGetWorkOrders wO = new WsGetWorkOrders(context, driverId);
            wO.setFinishAsync(fAsync);
            wO.execute();
        } else {
            showOrders();
        }
    }

    /**
     * Static so that Start callbacks and other classes can redraw through it. The redraw is posted
     * to the UI thread because callers may be on other threads.
     */
    public static void reloadOrders() {
        Log.e("FrgWO", "Realoding Orders ACT: " + act);
        if (act != null)
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showOrders();
                }
            });
    }

    /**
     * Rebuilds every card from the data table. Any exception before addView drops that row's card,
     * and the loop moves on to the next row. Afterwards Play is shown only when some row has
     * status 0 or 00, and the read database is closed.
     */
    private static void showOrders() {
        Log.e("FrgWO", "Showing Orders");
        tLayoutChilds.removeAllViews();
        Properties p = Tools.getPropertyFile(context);
        String arriveOri = p.getProperty("start");
        String arriveDes = p.getProperty("loadingLeave");
        String finish = p.getProperty("finish");

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        SQLiteDatabase db = ToolsDataBase.initDbRead(context);
        Cursor row, rowNots;
        View v;
        boolean hideLayout, hideSigns = false;
        String idc;
        row = db.rawQuery("SELECT companyName FROM user", null);
        if (row.moveToFirst()) {
            // A company name containing the checked substring hides both signature labels on every
            // card.
            if (row.getString(0).toLowerCase(Locale.getDefault()).contains("corona")) {
                hideSigns = true;
            }
        }
        row.close();
        // Rows with status 11, 17 or 911 get no card at all.
        row = db.rawQuery("SELECT orderTask,vehicleInfo,orderInfo,id,status,distance,idc FROM data WHERE status!=? AND status!=? AND status!=?;", new String[]{"11", "17", "911"});
        if (row.moveToFirst()) {
            do {

                try {
                    JSONObject jOrderTask = new JSONObject(row.getString(0));
                    JSONArray jVehicleInfo = new JSONArray(row.getString(1));
                    JSONObject jOrderInfo = new JSONObject(row.getString(2));
                    // The code comes from the last element of vehicleInfo; an empty array throws,
                    // and the row is skipped.
                    JSONObject jCode = jVehicleInfo.getJSONObject(jVehicleInfo.length() - 1);

                    // Each field is split on commas: the first part is the shipper or consignee,
                    // the second the facility. For example, "A, Dock 4" gives "A" and "Dock 4". A
                    // value without a comma throws and skips the row.
                    String[] loading = jOrderInfo.getString("loading").split(",");
                    String[] unloading = jOrderInfo.getString("unloading").split(",");

                    v = inflater.inflate(R.layout.work_orders2, tLayoutChilds, false);
                    ((TextView) v.findViewById(R.id.wOtextViewCode)).setText(jCode.getString("code"));
                    ((TextView) v.findViewById(R.id.wOtextViewClient)).setText(jOrderTask.getString("contracterName"));
                    ((TextView) v.findViewById(R.id.wOtextViewShipper)).setText(loading[0].trim());
                    ((TextView) v.findViewById(R.id.wOtextView8Cnee)).setText(unloading[0].trim());
                    ((TextView) v.findViewById(R.id.wOtextViewFacilityOri)).setText(loading[1].trim());
                    ((TextView) v.findViewById(R.id.wOtextViewFacilityDes)).setText(unloading[1].trim());
                    // "000" is appended before formatting, so "1234" becomes "1234000". If
                    // formatting throws, the raw value is shown.
                    try {
                        ((TextView) v.findViewById(R.id.wOtextViewDateOri)).setText(Tools.getTimeFormat(context,(jOrderTask.getString("pickupTime") + "000")));
                    } catch (Exception e) {
                        ((TextView) v.findViewById(R.id.wOtextViewDateOri)).setText(jOrderTask.getString("pickupTime"));
                    }
                    try {
                        ((TextView) v.findViewById(R.id.wOtextViewDateDes)).setText(Tools.getTimeFormat(context,(jOrderTask.getString("deliveryTime") + "000")));
                    } catch (Exception e) {
                        ((TextView) v.findViewById(R.id.wOtextViewDateDes)).setText(jOrderTask.getString("deliveryTime"));
                    }

                    TextView tvNoti = (TextView) v.findViewById(R.id.wOtextViewNotifications);
                    // The row id rides in the content description, and click reads it back from
                    // there.
                    tvNoti.setContentDescription(row.getString(3));
                    tvNoti.setOnClickListener(click);

                    // so is shown alone when it equals po; otherwise the label reads "so - po".
                    if (jOrderInfo.getString("so").equals(jOrderInfo.getString("po"))) {
                        ((TextView) v.findViewById(R.id.wOtextViewPoso)).setText(jOrderInfo.getString("so"));
                    } else {
                        ((TextView) v.findViewById(R.id.wOtextViewPoso)).setText(jOrderInfo.getString("so") + " - " + jOrderInfo.getString("po"));
                    }
                    LinearLayout rLayoutStatus = (LinearLayout) v.findViewById(R.id.wO2linearLayoutRecords);
                    // The records strip starts hidden and is shown below only when the truck is
                    // within the geofence.
                    rLayoutStatus.setVisibility(View.GONE);
                    // A failure in the status decorations is caught here, so the card is still
                    // counted and added below.
                    try {
                        String status = row.getString(4);

                        hideLayout = false;
                        Log.e("FrgWO", "Status: " + status);

                        v.findViewById(R.id.wOtextViewChat).setVisibility(View.GONE);
                        // At the start or loadingLeave statuses the child-task list is hidden, the
                        // arrive title is set, and the chat label gets the row id.
                        if (row.getString(4).equals(arriveOri) || row.getString(4).equals(arriveDes)) {
                            v.findViewById(R.id.wOlinearLayoutChildsTasks).setVisibility(View.GONE);
                            ((TextView) v.findViewById(R.id.wOtextViewTxtCompleteTask)).setText(Tools.getString(context, R.string.title_wo_arrive));
                            v.findViewById(R.id.wOtextViewChat).setContentDescription(row.getString(3));
                            v.findViewById(R.id.wOtextViewChat).setVisibility(View.VISIBLE);
                            v.findViewById(R.id.wOtextViewChat).setOnClickListener(click);
                        } else {
                            // Check marks build up by stage: a loading status marks arrival, SignS
                            // adds the first signature, and SignF adds the second. Any other
                            // status sets hideLayout, which keeps the strip hidden.
                            if (status.equals(p.getProperty("loading")) || status.equals(p.getProperty("unloading"))) {
                                ((TextView) v.findViewById(R.id.wOtextViewArrival)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_neon, 0);
                            } else if (status.equals(p.getProperty("loadingSignS")) || status.equals(p.getProperty("unloadingSignS"))) {
                                ((TextView) v.findViewById(R.id.wOtextViewArrival)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_neon, 0);
                                ((TextView) v.findViewById(R.id.wOtextViewSign1)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_neon, 0);
                            } else if (status.equals(p.getProperty("loadingSignF")) || status.equals(p.getProperty("unloadingSignF"))) {
                                ((TextView) v.findViewById(R.id.wOtextViewArrival)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_neon, 0);
                                ((TextView) v.findViewById(R.id.wOtextViewSign1)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_neon, 0);
                                ((TextView) v.findViewById(R.id.wOtextViewSign2)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_neon, 0);
                            } else {
                                hideLayout = true;
                            }

                        }

                        if (hideSigns) {
                            v.findViewById(R.id.wOtextViewSign1).setVisibility(View.GONE);
                            v.findViewById(R.id.wOtextViewSign2).setVisibility(View.GONE);
                        }

                        if (status.equals("00")) {
                            v.findViewById(R.id.wOtextViewNewOrder).setVisibility(View.VISIBLE);
                        }

                        if (status.equals(arriveDes)) {
                            ((TextView) v.findViewById(R.id.wOtextViewSign1)).setText(Tools.getString(context, R.string.register_signature_load_start));
                            ((TextView) v.findViewById(R.id.wOtextViewSign2)).setText(Tools.getString(context, R.string.register_signature_unload_start));
                        }

                        Log.e("FrgWO", "HideLayout: " + hideLayout + " Distance: " + row.getString(5));
                        // The strip is shown when it is not hidden and the distance is at most
                        // Tools.geofence. With a geofence of 200, "150" shows it and "250" does
                        // not. A non-numeric distance throws into the catch, and the strip stays
                        // GONE.
                        if (!hideLayout && row.getString(5) != null && Integer.parseInt(row.getString(5)) <= Tools.geofence) {
                            // measure(0, 0) uses unspecified specs, so the strip takes the root's
                            // natural height and covers the card inside 3-pixel margins.
                            v.findViewById(R.id.wOTableLayoutRoot).measure(0, 0);

                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    v.findViewById(R.id.wOTableLayoutRoot).getMeasuredHeight());
                            params.leftMargin = 3;
                            params.topMargin = 3;
                            params.rightMargin = 3;
                            params.bottomMargin = 3;
                            rLayoutStatus.setLayoutParams(params);
                            rLayoutStatus.setOnClickListener(click);
                            rLayoutStatus.setVisibility(View.VISIBLE);

                        } else {
                            rLayoutStatus.setVisibility(View.GONE);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    idc = row.getString(6);
                    // Counts the events for this idc whose frl is "1"; the count becomes the
                    // notification badge.
                    rowNots = db.rawQuery("SELECT id FROM events WHERE idc=? AND frl=?", new String[]{idc, "1"});
                    int rows = rowNots.getCount();
                    ToolsDataBase.closeAll(rowNots, null);
                    tvNoti.setText("" + rowNots);
                    // A count of zero leaves the badge text blank.
                    if (rows < 1) {
                        tvNoti.setText("");
                    } else {
                        tvNoti.setText("" + rows);
                    }
                    // The badge is forced visible for every status except 0 and 00.
                    if (!row.getString(4).equals("0") && !row.getString(4).equals("00")) {
                        tvNoti.setVisibility(View.VISIBLE);
                    }
                    // The background is chosen before the card is added; changeParentColor may
                    // also hide finished cards.
                    changeParentColor(v, row.getString(4));
                    tLayoutChilds.addView(v);
                    int position = Integer.parseInt(row.getString(3));
                    // The row id becomes the view id, which is what click, trasfer and
                    // reloadColors use to find the row again.
                    v.setId(position);
                    v.setOnClickListener(click);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (row.moveToNext());
        }
        row.close();
        row = db.rawQuery("SELECT id FROM data WHERE status=? OR status=?", new String[]{"0", "00"});
        if (row.getCount() > 0) {
            iViewPlay.setVisibility(View.VISIBLE);
        } else {
            iViewPlay.setVisibility(View.INVISIBLE);
        }
        // Called with the read database before it is closed.
        ToolsDataBase.checkMovementsTimer(null, db);
        row.close();
        db.close();
    }

    /**
     * Finds the card style from numeric ranges. With finish 10: 1500 is temporarily unhooked, 5 is
     * active, 0 (also "00") is empty, and 10 or -1 is finished and hidden. A non-numeric status
     * throws to the caller.
     */
    private static void changeParentColor(View v, String sta) {
        int status = Integer.parseInt(sta);
        int finish = Integer.parseInt(p.getProperty("finish"));
        if (status > 1000) {
            v.setBackgroundResource(R.drawable.child_tempo);
        } else if (status > 0 && status < finish) {
            // Active cards get their text recoloured and their notification badge shown.
            Tools.changeTxtViewColorInParent((ViewGroup) v);
            v.findViewById(R.id.wOtextViewNotifications).setVisibility(View.VISIBLE);
            v.setBackgroundResource(R.drawable.child_active);
            // Any active card shows Start's speedometer, which is not hidden again here.
            if (Start.tvSpeedometer != null)
                Start.tvSpeedometer.setVisibility(View.VISIBLE);
        } else if (status == 0) {
            v.setBackgroundResource(R.drawable.child_empty);
        } else {
            v.setBackgroundResource(R.drawable.child_finish);
            v.setVisibility(View.GONE);
        }
    }

    /**
     * This matches rows to child views by id, the row id that showOrders gives each card, so rows
     * that showOrders did not draw are skipped.
     */
    private static void reloadColors() {
        SQLiteDatabase db = ToolsDataBase.initalizeDB(context);
        Cursor row = db.rawQuery("SELECT id,status FROM data", null);
        if (row.moveToFirst()) {
            do {
                // Database rows without a drawn card are skipped.
                View card = tLayoutChilds == null ? null : tLayoutChilds.findViewById(row.getInt(0));
                if (card != null) {
                    changeParentColor(card, row.getString(1));
                }
            } while (row.moveToNext());
        }
        ToolsDataBase.closeAll(row, db);
    }

    /**
     * For the card whose view id matches the cursor's first column, shows the records strip if it
     * is not already visible, sized and margined the same way as in showOrders. Every child is
     * checked, so duplicate ids would all be updated.
     */
    private static void updateLayoutText(Cursor row, String txt) {
        for (int x = 0; x < tLayoutChilds.getChildCount(); x++) {
            if (tLayoutChilds.getChildAt(x).getId() == Integer.parseInt(row.getString(0))) {
                LinearLayout rLayoutArrived = (LinearLayout) tLayoutChilds.getChildAt(x).findViewById(R.id.wO2linearLayoutRecords);
                if (rLayoutArrived.getVisibility() != View.VISIBLE) {
                    tLayoutChilds.getChildAt(x).findViewById(R.id.wOTableLayoutRoot).measure(0, 0);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            tLayoutChilds.getChildAt(x).findViewById(R.id.wOTableLayoutRoot).getMeasuredHeight());
                    params.leftMargin = 3;
                    params.topMargin = 3;
                    params.rightMargin = 3;
                    params.bottomMargin = 3;
                    rLayoutArrived.setLayoutParams(params);
                    rLayoutArrived.setOnClickListener(click);
                    rLayoutArrived.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
