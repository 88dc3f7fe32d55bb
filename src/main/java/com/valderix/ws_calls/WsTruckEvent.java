/*
 * Sends one truck status event to the server on a background thread and retries after a 3-second
 * pause on failure. If all attempts fail, the event is stored in the "backup" table. Each attempt
 * picks both an endpoint and a parameter map. A driverId of the literal "JSON" sends the wrapped
 * payload from getHashEventJSON. Hook, unhook, rest, current-location and arrival codes use fixed
 * keys from getHasTruckP, and other codes use getParamsNormal. A response counts as accepted only
 * if it equals one of two configured strings. The outcome reaches an optional OnBackupSend
 * listener.
 */
package com.valderix.ws_calls;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;

public class WsTruckEvent extends AsyncTask<Void, Boolean, Boolean>{
	Context context;String driverId,statusCode,data,timeStamp,idc;
	private OnBackupSend oBSend;	
	List<String>list;String mode;
	
	public WsTruckEvent(Context context, String driverId, String statusCode,
			String data, String idc, String timeStamp) {
		this.context=context;
		this.driverId=driverId;
		this.statusCode=statusCode;
		this.data=data;
		this.idc=idc;
		this.timeStamp=timeStamp;
		// A "d" value of "1" in the "Info" preferences turns on file logging here and on each
		// failed attempt.
		mode = Tools.getSharedPreferencesEdit(context, "Info", "d");
		if(mode.equals("1")){Tools.saveToFile("DriverId = "+driverId+" - Idc = "+idc+" - StatusCode = "+statusCode+" - Data = "+data+" - Time = "+timeStamp);}
		if(Tools.DEBUG)Log.e("","DriverId = "+driverId+" - Idc = "+idc+" - StatusCode = "+statusCode+" - Data = "+data+" - Time = "+timeStamp);
	}
	
	public void setOnBackupSend(OnBackupSend oBSend){this.oBSend=oBSend;}
	
	@Override
	protected void onPreExecute() {
		list=new ArrayList<String>();
		list.clear();
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... param) {
		Log.e("","Starting WsTruckEvent");
		// status true means the latest attempt failed. It is returned as the task result, so true
		// signals failure.
		int tries=0,MAX=Tools.repeatTries1;boolean status=false;
		do{
			status=false;
			try {
				Properties p=Tools.getPropertyFile(context);
				// The normal map is the default and is replaced in the JSON and fixed-key
				// branches.
				HashMap<String, String>getParams=getParamsNormal(p);String urlType=p.getProperty("URL");
				if(driverId.equals("JSON")){getParams=getHashEventJSON(p);urlType+=p.getProperty("TRUCK_EVENT2");}
				else if(!(statusCode.equals(p.getProperty("unhookOut"))||statusCode.equals(p.getProperty("unhook"))||
						statusCode.equals(p.getProperty("restStart"))||statusCode.equals(p.getProperty("restFinish"))||
						statusCode.equals(p.getProperty("currentLoca"))||statusCode.equals(p.getProperty("arriveOrigin"))||
						statusCode.equals(p.getProperty("arriveDest"))||statusCode.equals(p.getProperty("hookOn"))))
					urlType+=p.getProperty("TRUCK_EVENT");
				else{urlType+=p.getProperty("TRUCK_EVENT3");getParams=getHasTruckP(driverId, statusCode, timeStamp, data,"0","0",idc,"0");}
				String response=Tools.connectToUrl(urlType, getParams,true,true);
				Log.e("TruckEvent", "URL: "+urlType+" PARAMS: "+getParams+" "+((response==null||!response.equals(p.getProperty("eventAcceptedByServer")))+" "+(response==null||!response.equals(p.getProperty("eventAcceptedByServer2")))));
				Log.e("WsTRuckEvent", "REsponse: "+response+" URL "+urlType);
				// throws on purpose so a rejected event takes the retry path
				if(response==null||(!(response.equals(p.getProperty("eventAcceptedByServer"))))&&(!response.equals(p.getProperty("eventAcceptedByServer2")))){Tools.saveError(context, response, "URL: "+urlType+" Params: "+getParams.toString(), false);Integer.parseInt("pruebas");}
			} catch (Exception e) {
				// The pause follows every failed attempt, including the last, before the loop
				// condition is checked.
				status=true;try{Thread.sleep(3000);}catch(Exception e2){}Log.w("WTE_dIB", "Error:Breakele");
				if(mode.equals("1")){Tools.saveToFile("Fail to send Data retrying "+Tools.getTimeStamp());}
			}
			tries++;
		}while(status&&(tries<MAX));
		// Columns are written in the order driverId, idc, statusCode, data, timeStamp, matching
		// the backup table's field list.
		if(status){
			List<String>listValues=new ArrayList<String>();
			listValues.add(driverId);listValues.add(idc);listValues.add(statusCode);listValues.add(data);listValues.add(timeStamp);
			ToolsDataBase.saveToDataBase(context, "backup", ToolsDataBase.tableFieldsBackup, listValues);
		}
		return status;
	}

	
	/**
	 * Builds the property-keyed map used by the TRUCK_EVENT endpoint, keyed under the same
	 * operation name.
	 */
	private HashMap<String, String> getParamsNormal(Properties p) {
		HashMap<String, String>getParams=new HashMap<String, String>();
		getParams.put(p.getProperty("OPC"), p.getProperty("TRUCK_EVENT"));
		// The two unhook codes send the driver under the DRIVERID key, and every other code uses
		// ID.
		if(statusCode.equals(p.getProperty("unhookOut"))||statusCode.equals(p.getProperty("unhook")))getParams.put(p.getProperty("DRIVERID"),driverId);
		else getParams.put(p.getProperty("ID"),driverId);
		getParams.put(p.getProperty("STATUS_CODE"), statusCode);
		// The text before the first "_valid" becomes DATA. The text after it, with every "="
		// removed, becomes "valid". For example, "12.5_valid=1" gives DATA "12.5" and valid "1".
		if(data.contains("_valid")){
		    String[] array=data.split("_valid");
		    getParams.put(p.getProperty("DATA"), array[0]);
		    getParams.put("valid",array[1].replace("=", ""));
		}else getParams.put(p.getProperty("DATA"), data);
		getParams.put(p.getProperty("IDC"),idc);
		getParams.put(p.getProperty("TIMESTAMP"), timeStamp);
		return getParams;
	}
	
	/**
	 * The data string is added as one string element, so it is quoted and escaped. For example,
	 * data {"a":1} is sent as json=["{\"a\":1}"].
	 */
	private HashMap<String , String> getHashEventJSON(Properties p) {
		HashMap<String, String>getParams=new HashMap<String, String>();
		JSONArray jArray=new JSONArray();
		jArray.put((data));
		getParams.put("json", ""+jArray);
		Log.e("WsTruckEvent", "Params ToSend JSONType: "+getParams.toString()+" "+data);
		return getParams;
	}

	/**
	 * The only caller passes "0" for km, tiempo and msg.
	 */
	private HashMap<String, String> getHasTruckP(String driverId, String status, String timeStamp,
			String data, String km, String tiempo, String idc, String msg) {
		HashMap<String , String>params=new HashMap<String, String>();
		params.put("statusCode", status);params.put("driverId", driverId);params.put("timeStamp", timeStamp);
		params.put("data", data);params.put("km", km);params.put("tiempo", tiempo);params.put("idc", idc);
		params.put("msg", msg);
		return params;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		Log.e("WsTrucKEvent", "REsult: FAIL: "+result);
		// The listener gets true when the event reached the server and false when it was stored as
		// a backup.
		if(oBSend!=null)oBSend.updateLayout(!result);
		super.onPostExecute(result);
	}
	
	/**
	 * Callback through which the caller learns whether the event was sent; it is called on the UI
	 * thread.
	 */
	public interface OnBackupSend{
		public void updateLayout(boolean checked);
	}
}
