/*
 * Sends an emergency or unhook report built from the start intent and the last known location.
 * onStartCommand copies the intent extras into fields and reads the driver's id and name from the
 * local "user" table. It then picks a path by idc. With no idc, one SOS call goes out for each
 * active load in the "data" table. With an idc, it sends a speeding comment when the limit is
 * exceeded, then mean-speed and distance comments, an unhook message and any backed-up data. The
 * helpers share these fields, so each start overwrites them before they run.
 */
package com.valderix.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.valderix.orbinetwork_trucking.R;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;
import com.valderix.ws_calls.WsSendSos;

import java.util.Properties;

import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class ServiceGetGpsPosition extends Service {

    /**
     * JSON text with string values under "Speed", "Times" and "Dist", parsed by sendExtras.
     */
    String loadingType;
    /**
     * These three values are passed unchanged into each SOS call.
     */
    int ambu;
    int mech;
    int police;
    boolean inside;
    String idc;
    String driverId, driverName;

    public ServiceGetGpsPosition() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // The intent must carry extras; a null intent, as on a sticky restart, has nothing to send.
        if (intent == null) return START_NOT_STICKY;
        Bundle extras = intent.getExtras();
        ambu = extras.getInt("ambu");
        mech = extras.getInt("mech");
        police = extras.getInt("police");
        idc = extras.getString("idc");
        loadingType = extras.getString("loadingType");
        String[] strtUserData = new String[]{"userId", "userName"};
        // The result is read by position, in the order the names were requested: index 0 is userId
        // and index 1 is userName.
        String[] userData = ToolsDataBase.getFields(getApplicationContext(), strtUserData, "user", null);
        driverId=userData[0];
        driverName=userData[1];
        Location loxc = Tools.getLastKnowLocationX(getApplicationContext());
        // Without a last known location gPoint is null and lat and lng go out as "0", as the SOS
        // dialog sends them.
        locationObtained(loxc == null ? null : new GeoPoint(loxc.getLatitude(), loxc.getLongitude()),loxc == null ? 0f : loxc.getSpeed());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Sending SOS");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Without an idc an SOS is sent for every active load, otherwise an unhook is reported
    private void locationObtained(final GeoPoint gPoint,float speed) {
        if (idc == null) {
            sendSos(gPoint);
        } else {
            sendUnhook(gPoint,speed);
        }
    }
    private void sendSos(GeoPoint gPoint) {
        android.util.Log.e("", "ambu: " + ambu + " Mech:" + mech + " Police: " + police + " Idc: " + idc);
        Cursor cursor;
        SQLiteDatabase db = ToolsDataBase.initalizeDB(getApplicationContext());
        // Rows whose status is not '0' count as active. Each row yields one SOS call with its idc,
        // so a query with no rows sends nothing.
        cursor = db.rawQuery("SELECT idc FROM data WHERE status!='0'",null);
        if (cursor.moveToFirst()){
            do{
                new WsSendSos(getApplicationContext(),driverId,mech,ambu,police,gPoint == null ? "0" : gPoint.getLatitude()+"",gPoint == null ? "0" : gPoint.getLongitude()+"",cursor.getString(0),Tools.getTimeStampInMillis()).execute();
            }while (cursor.moveToNext());
        }
        // The cursor and database are closed after the loop, including when the query returned no
        // rows.
        ToolsDataBase.closeAll(cursor, db);
    }

    private void sendUnhook(GeoPoint gPoint,float speed) {
        android.util.Log.e("", "Unhhoked");
        Properties propertiesTemp = Tools.getPropertyFile(getApplicationContext());
        // A missing "speedLimitMts" entry makes parseFloat throw here, before anything is sent.
        float limSpeed=Float.parseFloat(propertiesTemp.getProperty("speedLimitMts"));
        // For example, speed 25 against limit 20 sends the comment. Without a location the speed
        // is 0, so this branch, which reads gPoint, is then reached only with a negative limit.
        if(speed>limSpeed) {
            String commentStampSpeed = "1*.*" +
                    Tools.getStringResources(getApplicationContext(), R.string.the_driver) + " " + driverName + " " +
                    Tools.getStringResources(getApplicationContext(), R.string.speed_exceed) + " " +
                    Tools.convertSpeed(getApplicationContext(), speed) + " " +
                    Tools.getStringResources(getApplicationContext(), R.string.in_the) + " " +
                    String.format("%.6f", gPoint.getLatitude()) + "," + String.format("%.6f", gPoint.getLongitude());
            Tools.checkConex(getApplicationContext(), driverId, propertiesTemp.getProperty("commentary"), commentStampSpeed, idc, Tools.getTimeStampInMillis(), null);
        }

        // The mean-speed and distance comments go out before the unhook message.
        sendExtras(getApplicationContext(), propertiesTemp,gPoint);
        // The location is sent as "lat,lng,1", or as "0,0,1" when no location was known.
        JSONObject jsonObjectSendUnhookWSC = Tools.getJSONFormatWS(getApplicationContext(), driverId, propertiesTemp.getProperty("unhookOut"), idc, (gPoint == null ? "0,0" : gPoint.getLatitude() + "," + gPoint.getLongitude()) + ",1");
        Tools.checkConex(getApplicationContext(), "JSON", "", jsonObjectSendUnhookWSC.toString(), "", "", null);
        // Pending backups are counted again after the unhook message, and any that remain are
        // resent with the current point.
        int backUps=ToolsDataBase.getCount(getApplicationContext(),"backup");
        if(backUps>0){
            Tools.sendPedingData(getApplicationContext(),false,null,gPoint,null,false);
        }

    }

    private void sendExtras(Context content, Properties properties,GeoPoint gPoint) {

        try {
            JSONObject jsonObjExtras = new JSONObject(loadingType);
            // A parse failure, a null loadingType or a missing key throws, which skips the
            // remaining comments and the backup resend with no log.
            float mts = Float.parseFloat(jsonObjExtras.getString("Speed"));
            // Trace: Speed "1200" and Times "60" give a mean of 20 passed to convertSpeed. Times
            // "0" gives float division by zero, which yields an infinite or NaN mean rather than
            // an exception.
            int times = Integer.parseInt(jsonObjExtras.getString("Times"));
            int mtsDist =Integer.parseInt(jsonObjExtras.getString("Dist"));

            String commentStampMeanSpeed = "0*.*" +
                    Tools.getStringResources(content, R.string.prom_speed) + " " +
                    Tools.convertSpeed(content, mts / times);

            Tools.checkConex(content, driverId, properties.getProperty("commentary"), commentStampMeanSpeed, idc, Tools.getTimeStampInMillis(), null);

            String commentStampDistanceTravelled = "2*.*" +
                    Tools.getStringResources(content, R.string.traveled_dist) + " " +
                    Tools.convertDist(content, mtsDist);

            Tools.checkConex(content, driverId, properties.getProperty("commentary"), commentStampDistanceTravelled, idc, Tools.getTimeStampInMillis(), null);
            int backUps=ToolsDataBase.getCount(getApplicationContext(),"backup");
            if(backUps>0){
                Tools.sendPedingData(content,false,null,gPoint,null,false);
            }
        }catch (Exception ex){}

    }




}
