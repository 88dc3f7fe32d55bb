/*
 * Sends an SOS alert (mechanic, police and ambulance flags plus position) to the server on a
 * background thread, retrying after a pause when a call fails. If every attempt fails, the request
 * is stored in both the "events" and "backup" tables. seeAlert builds the request and reports
 * whether another try is needed. The parameters field is filled by seeAlert and later read when
 * saving rows. When the task ends, onPostExecute stops the GPS position service and clears the
 * "sos" preferences, whether the alert was sent or stored.
 */
package com.valderix.ws_calls;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.valderix.services.ServiceGetGpsPosition;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class WsSendSos extends AsyncTask<Void, String, Void>{
	Context context;
	String driverId,latitude,longitude,timeStamp,idc;
	int police,mech,ambu;int connectionTime=15000;
	String parameters=null;
	
	public WsSendSos(Context context,String driverId, int mech, int ambu,
			int police, String latitude, String longitude,String idc, String timeStamp) {
		this.context=context;
		this.driverId=driverId;
		this.latitude=latitude;
		this.longitude=longitude;
		this.police=police;
		this.mech=mech;
		this.ambu=ambu;
		this.timeStamp=timeStamp;
		this.idc=idc;
		Log.e("","id = "+driverId+" idc = "+idc);
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	@Override
	protected Void doInBackground(Void... param) {
		// The loop runs at least once and stops on the first success or after repeatTries1 calls.
		// For example, with 3 tries and three failures there are three calls and three sleeps, and
		// trySendingAlert stays true so the request is stored.
		int trys=Tools.repeatTries1,counter=0;boolean trySendingAlert=false;
		do{
			trySendingAlert=seeAlert();
			// Only the try block belongs to the if, so the log line runs on every pass.
			if(trySendingAlert)try{Thread.sleep(3000);}catch(Exception e){e.printStackTrace();}Log.e("","REtry: "+trySendingAlert);
			counter++;
		}while(trySendingAlert&&(counter<trys));
		if(trySendingAlert){
			List<String>listValues=new ArrayList<String>();
			listValues.add(parameters);listValues.add(idc);listValues.add(timeStamp);
			ToolsDataBase.saveToDataBase(context, "events", ToolsDataBase.tableFieldsEvent, listValues);
			backUp(parameters);
		}
		return null;
	}


	/**
	 * Returns true when the caller must try again: on any exception, including a null response.
	 * The map's keys and the SOS operation and code values come from the property file.
	 */
	private boolean seeAlert() {
		Properties p;boolean restart=false;
		try {
			p=Tools.getPropertyFile(context);
			HashMap<String, String>showAlertParams=new HashMap<String, String>();
			showAlertParams.put(p.getProperty("OPC"), p.getProperty("SOS"));
			showAlertParams.put(p.getProperty("ID"), driverId);
			showAlertParams.put(p.getProperty("SOS_MECHANIC"), ""+mech);
			showAlertParams.put(p.getProperty("SOS_POLICE"), ""+police);
			showAlertParams.put(p.getProperty("SOS_AMBULANCE"), ""+ambu);
			showAlertParams.put(p.getProperty("LATITUDE"),latitude);
			showAlertParams.put(p.getProperty("LONGITUDE"),longitude);
			showAlertParams.put(p.getProperty("CODE"),p.getProperty("sosCode"));
			showAlertParams.put(p.getProperty("TIMESTAMP")	, timeStamp);
			showAlertParams.put(p.getProperty("IDC")	, idc);			
			String response=Tools.connectToUrl(p.getProperty("URL")+p.getProperty("SOS"), showAlertParams,true,true);
			Log.e("","HashStr: "+showAlertParams.toString()+" Reponse: "+response);
			// Only the first built map is kept, so the stored rows use the string form of that
			// map.
			if(parameters==null)parameters=showAlertParams.toString();
			// throws on purpose so a missing response takes the retry path
			if(response==null)Integer.parseInt("break");
		} catch (Exception e) {Log.w("","Error: "+e.getMessage());restart=true;}
		return restart;
	}
	@Override
	protected void onPostExecute(Void result) {
		// Runs on the UI thread after doInBackground, so it always follows the last attempt or the
		// database save.
		Tools.stopService(context,ServiceGetGpsPosition.class,WsSendSos.class);
		Tools.deleteSharedPreferences(context, "sos");
		super.onPostExecute(result);
	}


	/**
	 * Writes to the same "backup" table as WsTruckEvent, in the same column order: the SOS code
	 * takes the status code slot and the parameter string takes the data slot.
	 */
	private void backUp(String parameters) {
		Properties p=Tools.getPropertyFile(context);
		List<String>listValues=new ArrayList<String>();
		listValues.add(driverId);listValues.add(idc);listValues.add(p.getProperty("sosCode"));
		listValues.add(parameters);listValues.add(timeStamp);
		ToolsDataBase.saveToDataBase(context, "backup", ToolsDataBase.tableFieldsBackup, listValues);
	}
}
