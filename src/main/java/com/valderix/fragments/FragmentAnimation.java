/*
 * Shows one task's loading and unloading points on an osmdroid map and cycles arrival-info texts
 * in a header. The task is the local SQLite "data" row whose id is stored in shared preferences
 * under "Info"/"Item". onCreateView sets up the tile cache, and initializefields wires the views
 * and draws the markers through drawFirstGeometries. restore then either fills the work-order card
 * (status "0") or calls start, which switches to the map layout and begins the text timer.
 * Location fixes arrive through a broadcast receiver registered in onResume and removed in
 * onPause/onStop. Each fix moves the user marker, rewrites per-task distances and geofence status
 * in the database, and may download a route or open FragmentSign. The map, markers, location list
 * and related flags are static, so the static updMarkerAddress/updMarkerPosition methods act on
 * whichever instance created the view last.
 */
package com.valderix.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valderix.async.DownloadRoute;
import com.valderix.dialogs.CargoInfo;
import com.valderix.dialogs.Details;
import com.valderix.dialogs.Equipment;
import com.valderix.dialogs.MotivationMsg;
import com.valderix.dialogs.Options;
import com.valderix.dialogs.Sos;
import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.Start;
import com.valderix.services.SrvcSpeedCtrl;
import com.valderix.tools.CustomInfoWindow;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

/**
 * Every listener is a field that dispatches on view id or event action. Map, markers and location
 * state are static so the static update methods at the end can reach them through Start.act.
 */
public class FragmentAnimation extends Fragment {

    //Variables
    private static int movement = 0;
    /**
     * Index 0 holds the loading location and index 1 the unloading location, each as "lat,lng".
     * drawFirstGeometries clears and refills it, and updMarkerPosition rebuilds it in the same
     * order.
     */
    static List<String> listLocations = new ArrayList<>();
    /**
     * Hosting activity, stored statically in onCreateView. The static update methods skip their
     * work while it is still null.
     */
    static Context context;
    private static MapView map;
    private static Marker load, unload;
    private static String taskId;
    /**
     * Which end of the task the arrows are showing: 0 for loading, 1 for unloading. A left press
     * at 0 drives it to -1, which leaves for FragmentWorkOrders. The Details dialog receives it.
     */
    private static int control;
    /**
     * Last polyline handed over by DownloadRoute. It is hidden, not removed, when the next one
     * arrives.
     */
    private static Polyline route;
    Button btnSos, buttonViewRoute, buttonDetail;
    RelativeLayout rLayoutAnimation;
    ImageView iBtnNotification, iBtnDestination, imgMyLocation;
    static RelativeLayout rLayoutMapHolder, rLayoutMyLocation;
    static TextView tvArrivalInfo;
    static RelativeLayout rLayoutRoot;
    static private List<String> listAnimation;
    /**
     * Index in listAnimation of the next text to show. setAnimation resets it and each tick
     * advances it, wrapping to 0.
     */
    static int txtCounter = 0;
    boolean getControlX = false;
    LinearLayout lLayoutClock, lLayoutBottom, lLayoutEquipCargo;
    /**
     * zoomIn is the level used whenever the camera centers on a single marker or on a route start.
     */
    int zoomIn = 18, zoomOut = 5;
    static boolean startAnimB = false;
    /**
     * mapAvailable turns true only when drawFirstGeometries parsed the task row completely, and it
     * gates route downloads and arrow camera moves. locOnUser makes each fix recenter on the user
     * marker; the my-location button toggles it and any touch on the map holder clears it.
     */
    static boolean mapAvailable = false, locOnUser = false;
    static TextView tvJobType;
    private static Button btnZoomIn, btnZoomOut;
    private static String code;
    private static float speed;
    /**
     * Stays true until start has run once, so start switches the layout and schedules the
     * animation at most once per instance. onPause also reads it to decide whether onResume must
     * restart the animation.
     */
    boolean showClock = true;
    boolean animPaused = false;
    /**
     * A canceled java.util.Timer rejects new tasks, so setAnimation creates a fresh instance each
     * time it schedules.
     */
    static Timer timeAnim = new Timer("Anim");
    Properties p;
    public static ImageView image, imageLeft, imageRight;
    static View vSelected;

    /**
     * Marker for the user's own position, created on the first fix by locationHasChange.
     * onCreateView resets it so a newly inflated map gets its own marker.
     */
    private static Marker markerOMap = null;
    static View layoutWorkOrders;
    /**
     * fromUser is true while a my-location press is being handled. changeToFrgSign lets it bypass
     * the once-only "OneT" preference, and locationObtained clears it after checkLocation has run.
     */
    private static boolean fromUser = false, oneTime = false;

    @Override
    public void onPause() {

        // Stops further ticks of the text animation while the fragment is not in front. purge
        // drops the canceled task from the queue.
        try {
            timeAnim.cancel();
            timeAnim.purge();
        } catch (Exception e) {
            e.printStackTrace();
        }
        animPaused = !showClock; // onResume starts the animation again
        // Unregisters both receivers so no location broadcast reaches a paused fragment. onStop
        // calls this again, and the try inside unbindSrvc absorbs the second unregister.
        unbindSrvc();


        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = null;

        // osmdroid sends this value as the user agent of its tile requests; here it is the app
        // package name.
        Configuration.getInstance().setUserAgentValue(getActivity().getPackageName());
        Configuration.getInstance().setTileDownloadThreads((short) 5);
        Configuration.getInstance().setTileFileSystemThreads((short) 5);
        // Tiles are cached under the app's private files directory.
        File osm = new File(getActivity().getFilesDir().getAbsolutePath());
        Configuration.getInstance().setOsmdroidTileCache(osm);

        // The cache may grow to 100 MiB (104,857,600 bytes) and is trimmed back to 80 MiB
        // (83,886,080 bytes) once it exceeds that.
        long maxCacheSize = 100L * 1024 * 1024;
        long trimCacheSize = 80L * 1024 * 1024;

        Configuration.getInstance().setTileFileSystemCacheMaxBytes(maxCacheSize);
        Configuration.getInstance().setTileFileSystemCacheTrimBytes(trimCacheSize);
        try {
            v = inflater.inflate(R.layout.animation_3_1, container, false);

        } catch (Exception e) {
            getActivity().onBackPressed();
            return v;
        }

        // context and p must be set before initializefields, because drawFirstGeometries reads the
        // static context and the "loadingLeave" property.
        context = getActivity();
        p = Tools.getPropertyFile(context);
        initializefields(v);
        markerOMap = null;
        Log.e("FrgAnimation", "Creating View FragmentAnimation");
        // Hides the arrows and clock first; restore may make them visible again through start and
        // hideViews.
        hideInfo();
        restore();

        return v;
    }


    /**
     * Any value above 1 becomes 1 and every other value, including 1, becomes 0; the camera then
     * animates to that entry of listLocations. For example, a right press while control is 0 keeps
     * 0 and animates to the loading point, and the caller then sets 1 and moves on to the
     * unloading point.
     */
    private void changeColor() {
        if (control > 1) {
            control = 1;
        } else
            control = 0;

        moveCameraPosition(Tools.getLat(listLocations.get(control)), true);

    }

    /**
     * The Handler field is created when the TimerTask is constructed, which happens on the calling
     * UI thread. Posting from the timer thread therefore runs setAnimation on the UI thread after
     * 500 ms, and t.cancel ends the one-shot timer thread.
     */
    private void start() {

        if (showClock) {
            hideViews(true);
            showViews();

            showClock = false;

            Timer t = new Timer();
            t.schedule(new TimerTask() {

                Handler han = new Handler();

                @Override
                public void run() {
                    han.post(new Runnable() {
                        @Override
                        public void run() {
                            setAnimation();
                        }
                    });
                    t.cancel();
                }

            }, 500);
        }
    }

    /**
     * Finds every view, routes clicks through the shared click listener, and configures the map.
     * It reads taskId from preferences before drawFirstGeometries queries the row by that id.
     */
    private void initializefields(View v) {

        v.findViewById(R.id.AbuttonBooking).setOnClickListener(click);
        image = (ImageView) v.findViewById(R.id.imageView1);
        imageLeft = (ImageView) v.findViewById(R.id.AimageViewLeft);
        imageLeft.setOnClickListener(click);
        imageRight = (ImageView) v.findViewById(R.id.AimageViewRight);
        imageRight.setOnClickListener(click);
        v.findViewById(R.id.AbuttonEquip).setOnClickListener(click);
        v.findViewById(R.id.AlinearLayoutTopOperator).setOnTouchListener(touch);
        rLayoutRoot = (RelativeLayout) v.findViewById(R.id.ArelativeLayoutRoot);
        rLayoutMapHolder = (RelativeLayout) v.findViewById(R.id.ArelativeLayoutMapHolder);
        tvArrivalInfo = (TextView) v.findViewById(R.id.AtextViewArrivalInfo);
        rLayoutAnimation = (RelativeLayout) v.findViewById(R.id.ArelativeLayoutAnimation);
        rLayoutMyLocation = (RelativeLayout) v.findViewById(R.id.ArelativeLayoutMyLocation);
        layoutWorkOrders = (View) v.findViewById(R.id.AlayoutWorkOrders);
        layoutWorkOrders.setBackgroundColor(Color.WHITE);
        v.findViewById(R.id.AImageButtonViewOptions).setOnClickListener(click);
        iBtnNotification = (ImageView) v.findViewById(R.id.AImageButtonCamera);
        iBtnNotification.setOnClickListener(click);
        iBtnDestination = (ImageButton) v.findViewById(R.id.AImageButtonDestination);
        imgMyLocation = (ImageView) v.findViewById(R.id.AimageViewMyLocation);
        btnSos = (Button) v.findViewById(R.id.AButtonSOS);
        btnZoomIn = (Button) v.findViewById(R.id.AbuttonZoomIn);
        btnZoomOut = (Button) v.findViewById(R.id.AbuttonZoomOut);
        tvJobType = (TextView) v.findViewById(R.id.AtextViewHeadTitle);
        lLayoutClock = (LinearLayout) v.findViewById(R.id.AlinearLayoutStartClock);
        lLayoutBottom = (LinearLayout) v.findViewById(R.id.AlinearLayoutBottom);
        lLayoutEquipCargo = (LinearLayout) v.findViewById(R.id.AlinearLayoutEquipCargo);
        buttonViewRoute = (Button) v.findViewById(R.id.AbuttonViewRoute);
        buttonDetail = (Button) v.findViewById(R.id.AbuttonDetails);


        rLayoutMyLocation.setOnClickListener(click);
        rLayoutMapHolder.setOnTouchListener(touchMapHolder);
        iBtnDestination.setOnClickListener(click);
        btnSos.setOnClickListener(click);
        buttonViewRoute.setOnClickListener(click);
        buttonDetail.setOnClickListener(click);
        btnZoomIn.setOnClickListener(click);
        btnZoomOut.setOnClickListener(click);

        taskId = Tools.getSharedPreferencesEdit(context, "Info", "Item");


        // Tiles are scaled with screen density; at density 2.0 the tile size becomes 512 px. The
        // source allows zoom levels 1 to 17 and fetches .png tiles from three base URLs.
        float scale = getActivity().getResources().getDisplayMetrics().density;
        int newScale = (int) (256.0f * scale);

        map = (MapView) v.findViewById(R.id.Amap);

        final OnlineTileSourceBase tileSource = new XYTileSource("Orbi", 1, 17,
                newScale, ".png", new String[]{
                "http://tiles.example/osm_tiles/",
                "http://tiles.example/osm_tiles/",
                "http://tiles.example/osm_tiles/"});


        map.setTileSource(tileSource);
        map.getOverlayManager().getTilesOverlay().setLoadingBackgroundColor(Color.BLACK);
        map.getOverlayManager().getTilesOverlay().setLoadingLineColor(Tools.getColor(context, R.color.orange_orbit));
        // Zooming is done by the custom buttons and by pinch gestures, so the built-in controls
        // are turned off.
        map.setBuiltInZoomControls(false);
        map.setMultiTouchControls(true);

        // Needs map, context, p and taskId, all assigned above.
        drawFirstGeometries();

    }


    /**
     * In demo mode it stops the speed service and forces a geofence entry at a point read from the
     * database. Otherwise, with GPS on, it dims the location view and uses the last known fix.
     * When no fix exists, vSelected stays set so the next broadcast through locationObtained
     * completes the pending action.
     */
    private void getLocation(View v) {
        vSelected = v;
        if (Tools.isONLYDEMO) {

            Tools.stopService(getActivity(), SrvcSpeedCtrl.class, FragmentAnimation.class);

            GeoPoint gPoint;
            gPoint = ToolsDataBase.getPointFromDB(getActivity());

            if (gPoint != null) {

                ToolsDataBase.forceInGeofenceInt(getActivity(), gPoint);
                Log.e("FrgAnimation", "Starting To Change To FRGSIGN");

            }
        } else {
            if (Tools.isGpsOn(context)) {
                Tools.setLocationView(rLayoutMyLocation, false);

                Location loca = Tools.getLastKnowLocationX(getActivity());
                if (loca != null) {
                    locationObtained(new GeoPoint(loca.getLatitude(), loca.getLongitude()), loca.getSpeed());
                    Tools.setLocationView(rLayoutMyLocation, true);
                    vSelected = null;
                }
            } else
                Tools.gpsCheckStatus(context);
        }
    }

    /**
     * Order matters: the user marker moves first, then checkLocation updates distances and
     * geofence status, and only then is the action pending in vSelected carried out. A destination
     * press downloads a route to the current target, and a my-location press recenters at zoom 15.
     */
    private void locationObtained(GeoPoint gPoint, float speed) {

        locationHasChange(gPoint);
        checkLocation(gPoint, speed);

        fromUser = false;

        if (vSelected != null) {

            if (vSelected.getId() == R.id.AImageButtonDestination) {
                vSelected = null;

                int position;
                SQLiteDatabase db = ToolsDataBase.initalizeDB(getActivity());
                Cursor row = db.rawQuery("SELECT orderTask,status FROM data WHERE id=?", new String[]{String.valueOf(taskId)});
                if (row.moveToFirst()) {

                    try {

                        JSONObject json = new JSONObject(row.getString(0));

                        position = Integer.parseInt(row.getString(1));

                        String[] location;

                        int start = Integer.parseInt(p.getProperty("start"));
                        int startOut = Integer.parseInt(p.getProperty("startOut"));

                        // Statuses equal to the "start" or "startOut" property route to the
                        // loading point; every other status routes to the unloading point.
                        if (position == start || position == startOut)
                            location = json.getString("locationLoadingType").split(",");
                        else {
                            location = json.getString("locationUnloadingType").split(",");
                        }

                        // The stored location is "lat,lng", so index 0 is latitude and index 1
                        // longitude.
                        GeoPoint latL = new GeoPoint(Float.parseFloat(location[0]), Float.parseFloat(location[1]));

                        if (mapAvailable) {

                            // DownloadRoute reports back through tData, which draws the polyline
                            // and writes distance and duration under the header code.
                            String rute = Tools.createRoute(context, gPoint, latL);


                            DownloadRoute dRoute = new DownloadRoute(context, rute);
                            dRoute.setTravelData(tData);
                            dRoute.execute();

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // Closes cursor and database whether or not the row was found or parsed.
                ToolsDataBase.closeAll(row, db);


            } else if (vSelected.getId() == R.id.ArelativeLayoutMyLocation) {

                moveCameraPosition(gPoint, true, 15);
                vSelected = null;
            }
            // Cleared for any pending view, so a later broadcast does not repeat the action.
            vSelected = null;
            Tools.setLocationView(rLayoutMyLocation, true);


        }

    }


    /**
     * Centers the camera on the current target and switches from the work-order card to the map
     * controls. A status below loadingLeave targets the loading point and sets zoomIn; any higher
     * status targets the unloading point and keeps the zoom, then clicks the right arrow. startX
     * is true from start: it shows the bottom bar and hides the details button; the view-route
     * button passes false.
     */
    private void hideViews(boolean startX) {

        SQLiteDatabase db = ToolsDataBase.initalizeDB(context);
        Cursor row = db.rawQuery("SELECT orderTask,status,vehicleInfo FROM data WHERE id=?", new String[]{String.valueOf(taskId)});


        try {
            if (row.moveToFirst()) {

                JSONObject jOrderTask = new JSONObject(row.getString(0));

                int status = Integer.parseInt(row.getString(1));

                //Set Default value To Unloading
                String job, jobType = "unloading";
                // Check if loading Left
                int loadingFinish = Integer.parseInt(p.getProperty("loadingLeave"));
                // For example, with loadingLeave 5 and status 3 the job is loading; status 5 or
                // more keeps the unloading default.
                if (status < loadingFinish)
                    jobType = "loading";


                job = jobType;

                if (context == null)
                    return;


                if (status < loadingFinish) {
                    //Going Loading My Location
                    try {
                        if (job.equals("loading"))
                            moveCameraPosition(Tools.getLat(jOrderTask.getString("locationLoadingType")), true, zoomIn);
                        else
                            moveCameraPosition(Tools.getLat(jOrderTask.getString("locationUnloadingType")), true, zoomIn);
                    } catch (Exception e) {

                    }

                } else {
                    // Unloading

                    try {
                        if (job.equals("loading"))
                            moveCameraPosition(Tools.getLat(jOrderTask.getString("locationLoadingType")), true);
                        else
                            moveCameraPosition(Tools.getLat(jOrderTask.getString("locationUnloadingType")), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // The right-arrow click sets control to 1 and opens the unloading info window, so
                // arrows and markers match the current job.
                if (!job.equalsIgnoreCase("loading")) {
                    imageRight.performClick();
                }

                // code comes from the last vehicleInfo entry read in drawFirstGeometries; it is
                // null if that read failed.
                tvJobType.setText(code);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        ToolsDataBase.closeAll(row, db);

        layoutWorkOrders.setVisibility(View.GONE);
        buttonViewRoute.setVisibility(View.GONE);
        lLayoutClock.setVisibility(View.GONE);
        lLayoutEquipCargo.setVisibility(View.GONE);
        buttonDetail.setVisibility(View.VISIBLE);
        imageLeft.setVisibility(View.VISIBLE);
        imageRight.setVisibility(View.VISIBLE);

        if (startX) {
            lLayoutBottom.setVisibility(View.VISIBLE);
            buttonDetail.setVisibility(View.GONE);
        }


    }

    /**
     * Replaces the animation layout and route button row with the clock, SOS, destination and
     * my-location controls.
     */
    private void showViews() {

        rLayoutAnimation.setVisibility(View.GONE);

        buttonDetail.setVisibility(View.GONE);
        lLayoutClock.setVisibility(View.VISIBLE);
        ((View) buttonViewRoute.getParent()).setVisibility(View.GONE);
        btnSos.setVisibility(View.VISIBLE);
        iBtnDestination.setVisibility(View.VISIBLE);
        rLayoutMyLocation.setVisibility(View.VISIBLE);


    }


    /**
     * Before handling any click, a stored item of "denied" is replaced with the taskId this
     * fragment was opened with.
     */
    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String task = Tools.getSharedPreferencesEdit(context, "Info", "Item");
            if (task.equals("denied")) {
                Tools.saveSharedPreferences(context, "Info", "Item", taskId);
            }


            switch (v.getId()) {

                case R.id.AbuttonEquip:
                    Dialog dEquip = new Equipment(context);
                    // The Equipment dialog opens with the DialogAnimation window style.
                    dEquip.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    dEquip.show();

                    break;

                case R.id.AImageButtonViewOptions:
                    lLayoutEquipCargo.setVisibility(View.GONE);

                    // The options dialog calls uListener back when the user unhooks from the task.
                    Dialog d = new Options(context);
                    ((Options) d).setUnhookListener(uListener);
                    d.show();

                    break;

                // Uses the last known GPS point immediately, and only when the map markers were
                // drawn; otherwise it shows a toast asking the user to get a location first.
                case R.id.AImageButtonDestination:
                    vSelected = v;
                    GeoPoint gPoint = Tools.getLastKnowGPoint(context);
                    if (gPoint != null && mapAvailable)
                        locationObtained(gPoint, 0);
                    else
                        Tools.tos(context, context.getResources().getString(R.string.retrieve_your_location));

                    break;

                // At control 0 a left press makes it -1, which empties the back stack and all
                // fragments and shows FragmentWorkOrders; commitAllowingStateLoss avoids an
                // exception if the activity state was already saved. From 1 it goes to 0, opens
                // the loading info window and centers on the loading point.
                case R.id.AimageViewLeft:
                    control--;

                    if (control < 0) {
                        try {
                            Tools.cleanBackStack(getActivity().getSupportFragmentManager());
                            Tools.cleanAllFrgs(getActivity().getSupportFragmentManager());
                        } catch (Exception e) {

                        }

                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.SContainer, new FragmentWorkOrders())
                                .addToBackStack(FragmentWorkOrders.class.getSimpleName()).commitAllowingStateLoss();
                    } else {

                        if (mapAvailable)
                            changeColor();


                        if (load != null)
                            load.showInfoWindow();

                        if (unload != null)
                            unload.closeInfoWindow();


                        if (listLocations != null && listLocations.size() > 0)
                            moveCameraPosition(Tools.getLat(listLocations.get(0)), true, zoomIn);

                    }

                    imageRight.setVisibility(View.VISIBLE);
                    break;
                // Always ends at control 1. The unloading info window opens and the right arrow
                // hides, since there is no later point; the try absorbs null markers when
                // drawFirstGeometries failed.
                case R.id.AimageViewRight:
                    if (mapAvailable) {
                        changeColor();
                    }

                    control = 1;

                    if (listLocations != null && listLocations.size() > 1)
                        moveCameraPosition(Tools.getLat(listLocations.get(1)), true, zoomIn);
                    try {

                        unload.showInfoWindow();
                        load.closeInfoWindow();
                    } catch (Exception e) {

                    }

                    imageRight.setVisibility(View.INVISIBLE);
                    break;
                case R.id.ArelativeLayoutMyLocation:
                    fromUser = true;

                    vSelected = v;

                    // Outside demo mode it also recenters on the existing user marker, whose
                    // absence throws and is ignored, and toggles follow mode together with its
                    // icon.
                    getLocation(v);
                    if (!Tools.isONLYDEMO) {

                        try {
                            moveCameraPosition(markerOMap.getPosition(), true, zoomIn);
                            Tools.setLocationView(rLayoutMyLocation, true);
                        } catch (Exception e) {

                        }

                        locOnUser = !locOnUser;
                        if (locOnUser)
                            imgMyLocation.setImageResource(R.drawable.location_tracking);
                        else
                            imgMyLocation.setImageResource(R.drawable.location);
                    }
                    break;

                case R.id.AbuttonViewRoute:
                    hideViews(false);
                    break;
                case R.id.AbuttonZoomIn:
                    // Changes the zoom by one level from the current one.
                    int zoom = map.getZoomLevel();

                    zoom++;
                    map.getController().setZoom(zoom);

                    break;
                case R.id.AbuttonZoomOut:
                    zoom = map.getZoomLevel();

                    zoom--;

                    map.getController().setZoom(zoom);
                    break;

                case R.id.AButtonSOS:
                    new Sos(context).show();

                    break;


                case R.id.AImageButtonCamera:

                    // Saves the current task id to preferences before switching to
                    // FragmentNotifications.
                    Tools.saveShared(context, "Info", "Item", taskId);
                    Start.startFragmentChange(new FragmentNotifications(), true);


                    break;
                case R.id.AbuttonDetails:

                    // Details receives control so it shows data for the point currently selected
                    // with the arrows.
                    Dialog dX = new Details(context, control);
                    dX.show();

                    break;


                case R.id.AbuttonBooking:
                    Dialog dCoInfo = new CargoInfo(context, taskId);
                    dCoInfo.show();

                    break;
            }

        }
    };


    /**
     * A touch-down anywhere on the map holder turns follow mode off, so the next fix does not pull
     * the camera away from a manual pan. Returning false leaves the event unconsumed.
     */
    View.OnTouchListener touchMapHolder = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:

                    locOnUser = false;
                    imgMyLocation.setImageResource(R.drawable.location);

                    break;
            }
            return false;
        }
    };


    /**
     * Swipes of more than 100 px act as the arrow buttons. Down at x=400 and up at x=250 gives 400
     * > 350, a right press toward unloading; down at 100 and up at 250 gives 100 < 150, a left
     * press.
     */
    View.OnTouchListener touch = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    movement = (int) event.getX();


                    break;

                case MotionEvent.ACTION_UP:

                    // Detect if swipe Right
                    if (movement > (int) event.getX() + 100)
                        imageRight.performClick();
                        // Detect if swipe Left
                    else if (movement < (int) event.getX() - 100)
                        imageLeft.performClick();

            }
            return false;
        }
    };


    /**
     * Empties the back stack and shows FragmentWorkOrders. The speed-control service is stopped
     * only when no task has been started.
     */
    Options.UnhookListener uListener = new Options.UnhookListener() {
        @Override
        public void onUnhook() {
            Start a = (Start) getActivity(); // popping the back stack detaches this fragment
            Tools.cleanBackStack(a.getSupportFragmentManager());
            a.getSupportFragmentManager().beginTransaction().replace(R.id.SContainer, new FragmentWorkOrders()).commit();
            if (!ToolsDataBase.isTaskStarted(context))
                Tools.stopService(a, SrvcSpeedCtrl.class, FragmentAnimation.class);

        }
    };


    /**
     * Resets the counter and swaps in a fresh Timer, because the previous one may be canceled. It
     * loads this task's texts and posts a tick to the UI thread 1000 ms later, then every 3500 ms.
     * The Handler is built on the thread that calls this, which is the UI thread from start or
     * onResume.
     */
    private void setAnimation() {

        txtCounter = 0;
        startAnimB = true;
        try {
            timeAnim.cancel();
            timeAnim.purge();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (taskId.equals("denied")) {
            Tools.tos(context, "Re-cargando");
            try {
                getActivity().onBackPressed();
            } catch (Exception e) {

            }
        }

        // Each entry is one text to show; entry 0 carries a second line with a seconds value.
        listAnimation = ToolsDataBase.loadAnimation(context, taskId);

        timeAnim = new Timer("Anim");
        try {
            timeAnim.scheduleAtFixedRate(new TimerTask() {
                Handler han = new Handler();

                @Override
                public void run() {
                    han.post(new Runnable() {
                        @Override
                        public void run() {

                            try {

                                // Each new text fades in over 3000 ms.
                                Animation in = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
                                in.setDuration(3000);
                                tvArrivalInfo.setAnimation(in);

                            } catch (Exception e) {

                            }

                            // An empty list is reloaded from the database on the next tick.
                            if (listAnimation.size() == 0) {
                                if (listAnimation != null)
                                    listAnimation.clear();

                                listAnimation = ToolsDataBase.loadAnimation(context, taskId);
                            }

                            try {
                                try {

                                    // Entry 0 is "text\nseconds"; the seconds are multiplied by
                                    // 1000 and formatted. For example, "120" becomes 120000 ms.
                                    // Other entries are shown as they are.
                                    if (txtCounter == 0) {
                                        String[] split = listAnimation.get(txtCounter).split("\n");
                                        Long time = Long.parseLong(split[1]) * 1000;

                                        tvArrivalInfo.setText(split[0] + "\n" + Tools.getTimeBetweenToDates(context, time + ""));
                                    } else
                                        tvArrivalInfo.setText(listAnimation.get(txtCounter));

                                    txtCounter++;

                                    // With three entries the counter shows 0, 1, 2 and then wraps
                                    // back to 0.
                                    if (txtCounter >= listAnimation.size()) {
                                        txtCounter = 0;

                                    }
                                } catch (Exception e) {
                                    try {
                                        tvArrivalInfo.setText(Tools.getStringResources(context, R.string.loading) + "***");

                                        timeAnim.cancel();
                                    } catch (Exception e1) {

                                    }
                                    String newItem = ToolsDataBase.getfirstActive(context);
                                    if (newItem != null) {
                                        Tools.saveSharedPreferences(context, "Info", "Item", newItem);

                                        Tools.getBack(FragmentAnimation.this);
                                    } else {
                                        Tools.deleteSharedPreferencesField(context, "Info", "Item");
                                        Start.startFragmentChange(new FragmentWorkOrders(), false);
                                    }

                                }


                            } catch (Exception ex) {
                                try {

                                    Tools.deleteSharedPreferencesField(context, "Info", "Item");
                                    Tools.cleanBackStack(getActivity().getSupportFragmentManager());

                                } catch (Exception exa) {

                                }

                                Start.startFragmentChange(new FragmentWorkOrders(), true);
                            }
                        }
                    });
                }
            }, 1000, 3500);
        } catch (Exception err) {
            // Shown when the timer refuses the task.
            tvArrivalInfo.setText("Fail");
            err.printStackTrace();
        }

    }

    /**
     * Draws the loading and unloading markers from the task's stored orderTask locations.
     */
    private void drawFirstGeometries() {
        listLocations.clear();
        locOnUser = false;
        // Stays empty if the user table has no row; only "debug" or Tools.allowMoving makes the
        // markers draggable.
        String driverId = "";


        SQLiteDatabase db = ToolsDataBase.initalizeDB(context);

        int loadingLeave;
        int status = 0;
        loadingLeave = Integer.parseInt(p.getProperty("loadingLeave"));

        Cursor row = db.rawQuery("SELECT userId FROM user", null);
        if (row.moveToFirst()) {
            driverId = row.getString(0);
        }

        row.close();
        row = db.rawQuery("SELECT orderTask,status,vehicleInfo FROM data WHERE id=?", new String[]{String.valueOf(taskId)});
        if (row.moveToFirst()) {
            try {


                // A task whose status equals the "finish" property clears the stored item and
                // opens FragmentWorkOrders; parsing below still runs.
                if (row.getString(1).equals(p.getProperty("finish"))) {

                    Tools.deleteSharedPreferencesField(context, "Info", "Item");
                    Start.startFragmentChange(new FragmentWorkOrders(), true);

                }

                JSONObject json = new JSONObject(row.getString(0));

                status = Integer.parseInt(row.getString(1));

                // Index 0 is the loading location and index 1 the unloading location; the arrows,
                // changeColor and updMarkerPosition rely on this order.
                listLocations.add(json.getString("locationLoadingType"));
                listLocations.add(json.getString("locationUnloadingType"));


                // Before loadingLeave the loading marker gets the flag icon and its info window
                // opens. From loadingLeave on, the icons swap and the unloading window opens. The
                // "000" appended to each stored time turns seconds into milliseconds, e.g. "120"
                // becomes "120000".
                if (status < loadingLeave) {

                    load = addPoint(Tools.getStringResources(context, R.string.loading), listLocations.get(0), R.drawable.finish_flag_neon, json.getString("loadingAddress"), Tools.getTimeFormat(context, json.getString("pickupTime") + "000"));
                    load.showInfoWindow();
                    unload = addPoint(Tools.getStringResources(context, R.string.unloading), listLocations.get(1), R.drawable.orbit_arrow, json.getString("unloadingAddress"), Tools.getTimeFormat(context, json.getString("deliveryTime") + "000"));

                    if (driverId.equals("debug") || Tools.allowMoving) {
                        setDraggableListener(load);
                        setDraggableListener(unload);
                    }
                } else {

                    load = addPoint(Tools.getStringResources(context, R.string.loading), listLocations.get(0), R.drawable.orbit_arrow, json.getString("loadingAddress"), Tools.getTimeFormat(context, json.getString("pickupTime") + "000"));
                    unload = addPoint(Tools.getStringResources(context, R.string.unloading), listLocations.get(1), R.drawable.finish_flag_neon, json.getString("unloadingAddress"), Tools.getTimeFormat(context, json.getString("deliveryTime") + "000"));

                    unload.showInfoWindow();

                    if (driverId.equals("debug") || Tools.allowMoving) {
                        setDraggableListener(load);
                        setDraggableListener(unload);
                    }
                }

                try {
                    // vehicleInfo is a JSON array, and its last entry supplies the code in the
                    // header; if it is missing, the header keeps its text.
                    JSONArray jArray = new JSONArray(row.getString(2));
                    JSONObject jsonX = jArray.getJSONObject(jArray.length() - 1);

                    code = jsonX.getString("code");
                    tvJobType.setText(code);
                } catch (Exception e) {

                }
                // Set only when every step above succeeded; any exception leaves it false.
                mapAvailable = true;


            } catch (Exception e) {
                e.printStackTrace();
                mapAvailable = false;

            }
        }

        ToolsDataBase.closeAll(row, db);


        try {

            // With a status above 0 the camera goes to the current target. At status 0, or when
            // the row is missing, it fits both points and then fixes the zoom at 15. An empty
            // listLocations throws here and is caught.
            if (status > 0) {
                if (status < loadingLeave) {
                    moveCameraPosition(Tools.getLat(listLocations.get(0)), true);
                } else
                    moveCameraPosition(Tools.getLat(listLocations.get(1)), true);
            } else {

                GeoPoint gPoint1 = Tools.getLat(listLocations.get(0));
                GeoPoint gPoint2 = Tools.getLat(listLocations.get(1));

                BoundingBox bBox = new BoundingBox(gPoint1.getLatitude(), gPoint1.getLongitude(), gPoint2.getLatitude(), gPoint2.getLongitude());
                map.zoomToBoundingBox(bBox, true);

                map.getController().setZoom(15);

                map.invalidate();
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Receives "wait.for.locations" broadcasts carrying a Location under the "Loca" extra.
     */
    private BroadcastReceiver receptor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Location loca = (Location) intent.getExtras().get("Loca");

            // A fragment added on top can take this view out (FragmentWorkOrders empties the
            // container), which detaches the map, while this fragment stays resumed.
            if (isVisible())
                locationObtained(new GeoPoint(loca.getLatitude(), loca.getLongitude()), loca.getSpeed());


        }
    };


    /**
     * On "listen.for.pickup.container" the praise message appears only while visible. The switch
     * to the unloading view and the icon swap happen anyway; errors such as null markers are
     * ignored.
     */
    private BroadcastReceiver pickupReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {


                if (isVisible()) {
                    new MotivationMsg(context, Tools.getString(context, R.string.message_goodjob), Tools.getString(context, R.string.arrive_to_container)).show();

                }
                imageRight.performClick();
                load.setIcon(Tools.getDrawable(context, R.drawable.orbit_arrow));
                unload.setIcon(Tools.getDrawable(context, R.drawable.finish_flag_neon));
            } catch (Exception e) {

            }


        }
    };

    /**
     * Registers both receivers and gives Start the gTasks callbacks. It restarts the animation
     * only when onPause stopped a running one.
     */
    @Override
    public void onResume() {

        getActivity().registerReceiver(receptor, new IntentFilter("wait.for.locations"));
        getActivity().registerReceiver(pickupReciver, new IntentFilter("listen.for.pickup.container"));
        ((Start) getActivity()).setGTasks(gTasks);
        if (animPaused)
            setAnimation();
        super.onResume();
    }

    /**
     * The header shows the task code with distance and duration in small text underneath.
     */
    DownloadRoute.TravelData tData = new DownloadRoute.TravelData() {

        @Override
        public void onDistanceDurationChange(String duration, String distance) {

            tvJobType.setText(Html.fromHtml(code + "<br><small>" + distance + " - " + duration + "</small>"));
        }


        @Override
        public void addPolyLine(Polyline pLine) {

            // The previous route is hidden rather than removed from the overlays.
            if (route != null)
                route.setVisible(false);

            Log.e("FrgAnimation", "Received Polyline " + pLine.getPoints().size());
            map.invalidate();

            map.getOverlays().add(pLine);

            // Centers on the route's first point at zoomIn.
            moveCameraPosition(pLine.getPoints().get(0), true, zoomIn);

            route = pLine;
        }
    };




    /**
     * Creates the user marker on the first fix and moves it afterwards. With follow mode on, the
     * camera recenters on it without changing the zoom.
     */
    private void locationHasChange(GeoPoint gPoint) {
        if (markerOMap == null) {
            markerOMap = new Marker(map);
            markerOMap.setPosition(gPoint);
            markerOMap.setTitle(context.getString(R.string.location2));
            markerOMap.setIcon(Tools.getDrawable(context, R.drawable.you2));
            map.getOverlays().add(markerOMap);
        } else {
            markerOMap.setPosition(gPoint);
        }

        if (locOnUser) {
            moveCameraPosition(markerOMap.getPosition(), true);
        }
    }


    /**
     * Builds a marker whose CustomInfoWindow shows the label, address and formatted time, and adds
     * it to the map overlays. Clicking it centers on the marker at zoomIn and toggles its info
     * window.
     */
    private Marker addPoint(String jobTask, String location, int drawable, String address, String time) {

        final Marker mar = new Marker(map);
        mar.setPosition(Tools.getLat(location));
        mar.setTitle(jobTask);

        mar.setIcon(Tools.getDrawable(context, drawable));


        CustomInfoWindow cInfo = new CustomInfoWindow(map, jobTask, address, time);
        mar.setInfoWindow(cInfo);

        mar.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {

                Log.e("FrgAnimation", "Clicked At Marker " + marker.isInfoWindowShown() + " Open: " + marker.isInfoWindowOpen());
                moveCameraPosition(mar.getPosition(), true, zoomIn);

                if (marker.isInfoWindowShown() || marker.isInfoWindowOpen()) {
                    marker.closeInfoWindow();
                } else {
                    marker.showInfoWindow();
                }

                return false;
            }
        });
        map.getOverlays().add(mar);

        return mar;
    }

    /**
     * Only onLocationChange acts: it moves the user marker without any database or geofence check.
     */
    Start.GpsTasks gTasks = new Start.GpsTasks() {
        @Override
        public void onArrive() {


        }

        @Override
        public void onLocationChange(Location location) {
            locationHasChange(new GeoPoint(location.getLatitude(), location.getLongitude()));

        }

        @Override
        public void isLeaving() {

        }

        @Override
        public void rotation(float degress) {

        }
    };

    /**
     * When a drag ends, the new position is stored for this task, keyed by the marker title (the
     * loading or unloading label set in addPoint).
     */
    private void setDraggableListener(Marker poiMarker) {


        poiMarker.setDraggable(true);

        poiMarker.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {

            @Override
            public void onMarkerDragStart(Marker marker) {


            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                ToolsDataBase.updateMarkerPosition(getActivity(), taskId, marker.getTitle(), marker.getPosition());
            }

            @Override
            public void onMarkerDrag(Marker marker) {

            }
        });
    }


    /**
     * Hides the arrows and clock and sets the header to the overview text until start or hideViews
     * replaces them.
     */
    private void hideInfo() {
        imageLeft.setVisibility(View.INVISIBLE);
        imageRight.setVisibility(View.INVISIBLE);
        lLayoutClock.setVisibility(View.GONE);
        tvJobType.setText(Tools.getStringResources(context, R.string.overview));
    }

    /**
     * A status other than "0" goes straight to the map view through start. Status "0" fills the
     * work-order card from the row's JSON columns, where orderInfo "loading" and "unloading" are
     * comma lists: index 0 fills shipper/consignee and index 1 the facility.
     */
    private void restore() {


        if (!ToolsDataBase.getField(context, "status", "data", "id='" + taskId + "'").equals("0")) {
            start();
        } else {
            // Fill WorkOrdersInfo

            SQLiteDatabase db = ToolsDataBase.initalizeDB(context);

            Cursor row = db.rawQuery("SELECT orderTask,vehicleInfo,orderInfo,id,status FROM data WHERE id=?", new String[]{String.valueOf(taskId)});
            if (row.moveToFirst()) {
                try {
                    JSONObject jOrderTask = new JSONObject(row.getString(0));
                    JSONArray jVehicleInfo = new JSONArray(row.getString(1));
                    JSONObject jOrderInfo = new JSONObject(row.getString(2));

                    JSONObject jCode = jVehicleInfo.getJSONObject(jVehicleInfo.length() - 1);
                    String[] loading = jOrderInfo.getString("loading").split(",");
                    String[] unloading = jOrderInfo.getString("unloading").split(",");
                    // Display Info
                    ((TextView) layoutWorkOrders.findViewById(R.id.wOtextViewCode)).setText(jCode.getString("code"));
                    ((TextView) layoutWorkOrders.findViewById(R.id.wOtextViewClient)).setText(jOrderTask.getString("contracterName"));
                    ((TextView) layoutWorkOrders.findViewById(R.id.wOtextViewShipper)).setText(loading[0]);
                    ((TextView) layoutWorkOrders.findViewById(R.id.wOtextView8Cnee)).setText(unloading[0]);
                    ((TextView) layoutWorkOrders.findViewById(R.id.wOtextViewFacilityOri)).setText(loading[1]);
                    ((TextView) layoutWorkOrders.findViewById(R.id.wOtextViewFacilityDes)).setText(unloading[1]);

                    ((TextView) layoutWorkOrders.findViewById(R.id.wOtextViewDateOri)).setText(Tools.getTimeFormat(context, jOrderTask.getString("pickupTime") + "000"));
                    ((TextView) layoutWorkOrders.findViewById(R.id.wOtextViewDateDes)).setText(Tools.getTimeFormat(context, jOrderTask.getString("deliveryTime") + "000"));

                    // Equal "so" and "po" are shown once; otherwise they are shown as "so - po".
                    if (jOrderInfo.getString("so").equals(jOrderInfo.getString("po")))
                        ((TextView) layoutWorkOrders.findViewById(R.id.wOtextViewPoso)).setText(jOrderInfo.getString("so"));
                    else
                        ((TextView) layoutWorkOrders.findViewById(R.id.wOtextViewPoso)).setText(jOrderInfo.getString("so") + " - " + jOrderInfo.getString("po"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ToolsDataBase.closeAll(row, db);


        }
    }


    /**
     * Compares a fix with every task whose status is neither "0" nor "11", writes each distance
     * back, and decides whether to report a container pickup or an arrival. previosInside is true
     * when any task already has a status strictly between start and loadingLeave, or strictly
     * between loadingLeave and finish.
     */
    private void checkLocation(GeoPoint gPoint, float speed) {

        String location[];
        String driverId = ToolsDataBase.getField(context, "userId", "user", null);
        ToolsDataBase.getField(context, "status", "data", "id='" + taskId + "'");

        boolean inside = false, previosInside = false, pickUpContainerOutSide = false;
        SQLiteDatabase db = ToolsDataBase.initalizeDB(context);
        Cursor row = db.rawQuery("SELECT id,idc FROM data WHERE CAST(status AS INTEGER) >" + p.getProperty("start") + " AND CAST(status AS INTEGER) <" + p.getProperty("loadingLeave") + " OR CAST(status AS INTEGER)>" + p.getProperty("loadingLeave") + " AND CAST(status AS INTEGER) <" + p.getProperty("finish"), null);

        if (row.getCount() > 0)
            previosInside = true;

        row.close();
        row = db.rawQuery("SELECT orderTask,status,idc,id FROM data WHERE status!=? AND status!=?", new String[]{"0", "11"});

        if (row.moveToFirst()) {
            do {
                try {
                    JSONObject json = new JSONObject(row.getString(0));
                    int status = Integer.parseInt(row.getString(1));
                    int loadLeave = Integer.parseInt(p.getProperty("loadingLeave"));
                    int finish = Integer.parseInt(p.getProperty("finish"));

                    // Before loadingLeave the loading location is the target. When
                    // ToolsDataBase.pickUpContainer is true and the fix is within Tools.geofence,
                    // the task jumps to loadingLeave and the "startOut" event is sent through
                    // checkConex.
                    if (status < loadLeave) {
                        location = json.getString("locationLoadingType").split(",");
                        if (ToolsDataBase.pickUpContainer(context, row.getString(0))) {


                            int distance = (int) Tools.calculateDistance(gPoint.getLatitude(), gPoint.getLongitude(), Double.parseDouble(location[0]), Double.parseDouble(location[1]));
                            if (distance < Tools.geofence) {
                                // The distance cleared here is written again by the UPDATE later
                                // in this same iteration.
                                db.execSQL("UPDATE data SET status=?,distance='' WHERE id=?", new Object[]{p.getProperty("loadingLeave"), row.getString(3)});

                                Tools.checkConex(context, driverId, p.getProperty("startOut"), context.getResources().getString(R.string.pick_container_outside), row.getString(2), System.currentTimeMillis() + "", null);


                                pickUpContainerOutSide = true;

                            }


                        }
                    } else
                        location = json.getString("locationUnloadingType").split(",");

                    int distance = (int) Tools.calculateDistance(gPoint.getLatitude(), gPoint.getLongitude(), Double.parseDouble(location[0]), Double.parseDouble(location[1]));
                    if (distance < Tools.geofence) {
                        // Taken together, the two tests mean status < finish: every task still
                        // short of finish marks inside once its target is within the geofence.
                        if ((status < loadLeave) || (status >= loadLeave && status < finish)) {
                            inside = true;
                        }
                    }

                    db.execSQL("UPDATE data SET distance=? WHERE id=?", new Object[]{String.valueOf(distance), row.getString(3)});


                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
            while (row.moveToNext());
        }
        ToolsDataBase.closeAll(row, db);

        if (getActivity() != null) {
            // A pickup found outside the site switches the view to unloading. Otherwise the sign
            // screen opens only on entering a geofence: inside true while previosInside was false,
            // e.g. on the first fix near the target.
            if (pickUpContainerOutSide) {
                if (isVisible())
                    new MotivationMsg(context, Tools.getString(context, R.string.message_goodjob), Tools.getString(context, R.string.arrive_to_container)).show();


                imageRight.performClick();
                load.setIcon(Tools.getDrawable(context, R.drawable.orbit_arrow));
                unload.setIcon(Tools.getDrawable(context, R.drawable.finish_flag_neon));
            } else if (inside && !previosInside)
                changeToFrgSign();
        }
    }

    /**
     * Updates a marker's address from outside the fragment, on the UI thread of Start.act. origin
     * true means the loading marker, false the unloading one.
     */
    public static void updMarkerAddress(final boolean origin, final String newAddress) {
        final Activity act = Start.act;

        if (act != null && context != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (origin) {

                        changeMarkerInfo(load, newAddress);
                    } else {
                        changeMarkerInfo(unload, newAddress);
                    }
                }
            });
        }
    }

    /**
     * Moves a marker from outside the fragment and centers on it. It rebuilds listLocations so
     * index 0 stays loading and index 1 unloading, keeping the other entry; it needs both entries
     * present.
     */
    public static void updMarkerPosition(final boolean origin, final GeoPoint gPoint) {
        final Activity act = Start.act;
        if (act != null && context != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (origin) {

                        String unload = listLocations.get(1);
                        listLocations.clear();
                        listLocations.add(gPoint.getLatitude() + "," + gPoint.getLongitude());
                        listLocations.add(unload);

                        load.setPosition(gPoint);
                        moveCameraPosition(gPoint, true);
                    } else {
                        String load = listLocations.get(0);
                        listLocations.clear();
                        listLocations.add(load);
                        listLocations.add(gPoint.getLatitude() + "," + gPoint.getLongitude());

                        unload.setPosition(gPoint);
                        moveCameraPosition(gPoint, true);

                    }
                }
            });
        }
    }

    /**
     * The snippet is taken as two lines: the first is replaced with the new address and the second
     * is kept, so it needs at least one newline. The window is closed and reopened to show the
     * change.
     */
    private static void changeMarkerInfo(Marker m, String newAddress) {
        m.closeInfoWindow();
        String snippet = m.getSnippet();
        if (snippet != null) {
            String[] array = snippet.split("\n");
            m.setSnippet("" + newAddress + "\n" + array[1]);
        }

        m.showInfoWindow();

    }

    /**
     * Sends the arrival check first, then opens FragmentSign. The inner condition implies the
     * outer one, so the switch happens only when "OneT" is false or the user pressed my-location.
     * Saving "OneT" true blocks later automatic switches.
     */
    private void changeToFrgSign() {

        if (getActivity() != null) {

            SQLiteDatabase db = ToolsDataBase.initalizeDB(getActivity());
            Properties p = Tools.getPropertyFile(getActivity().getApplicationContext());
            ToolsDataBase.checkArrivalSend(getActivity().getApplicationContext(), db, p);
            ToolsDataBase.closeAll(null, db);

            if (!Tools.getSharedBol(context, "Info", "Noti") || fromUser || !Tools.getSharedBol(getActivity(), "Info", "OneT")) {

                if (!Tools.getSharedBol(getContext(), "Info", "OneT") || fromUser) {

                    // Receivers are removed before leaving so no further location broadcast
                    // reaches this fragment.
                    unbindSrvc();
                    Start.startFragmentChange(new FragmentSign(), true);
                    if (Start.isRunning()) {
                        new Handler().post(new Runnable() { // once the change above is done: its pop of an older FragmentSign can leave none
                            @Override
                            public void run() {
                                if (!Tools.searchFragment(((Start) context).getSupportFragmentManager(), FragmentSign.class.getSimpleName())) // the pop above can detach this fragment
                                    Start.startFragmentChange(new FragmentSign(), true);
                            }
                        });
                    }

                    Tools.saveSharedBool(context, "Info", "OneT", true);
                }
            }
        }


    }


    /**
     * Each unregister throws if its receiver is not registered; the try lets onPause and onStop
     * both call this.
     */
    private void unbindSrvc() {

        try {
            getActivity().unregisterReceiver(receptor);
            getActivity().unregisterReceiver(pickupReciver);

        } catch (Exception e) {

        }

    }

    @Override
    public void onStop() {

        unbindSrvc();
        super.onStop();
    }


    /**
     * Moves the center only and keeps the current zoom, animated or immediate.
     */
    private static void moveCameraPosition(GeoPoint gPoint, boolean animation) {
        Log.e("FrgAnimation", "MovingCameraPosition: " + gPoint.getLatitude() + "," + gPoint.getLongitude() + " Anim: " + animation);

        if (animation)
            map.getController().animateTo(gPoint);
        else
            map.getController().setCenter(gPoint);


    }

    /**
     * Sets the zoom before moving, so the animation ends at that level.
     */
    private static void moveCameraPosition(GeoPoint gPoint, boolean animation, int zoom) {

        Log.e("FrgAnimation", "MovingCameraPosition: " + gPoint.getLatitude() + "," + gPoint.getLongitude() + " Anim: " + animation + " Zoom: " + zoom);
        map.getController().setZoom(zoom);

        if (animation)
            map.getController().animateTo(gPoint);
        else
            map.getController().setCenter(gPoint);


    }
}
