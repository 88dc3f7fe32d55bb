/*
 * Uploads queued backup records from the local "backup" table on a background thread and then
 * refreshes the UI and starts error reporting. doInBackground first either clears the table for
 * demo users or merges every pending GROUP row with idc "0" into one row (createJsons), and only
 * then runs newWay, so the upload usually sends that single merged row. newWay deletes a row only
 * when the server's "response" payload matches the configured acceptance value; anything else
 * stays queued for the next run. onPostExecute notifies the listener, clears work-order data once
 * getCountBackup reports zero, and starts SendErrors.
 */
package com.valderix.ws_calls;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.valderix.thread.SendErrors;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendBackup extends AsyncTask<Void,	String, Void> {

	/**
	 * Used to open the database, read properties and send the broadcast, so it must stay valid
	 * until onPostExecute has run.
	 */
	Context c;
	/**
	 * Optional listener; it may be null, and only onFinish is called, after the upload finishes.
	 */
	OnBackupSend oBSend;

	public SendBackup(Context c,boolean showDial, OnBackupSend oBSend) {
		super();
		this.c = c;
		this.oBSend = oBSend;
	}

	@Override
	protected void onPreExecute() {
		Log.e("SendBackup", "OnPreExecute");
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		Log.e("SBackup", "START doInBacjground");
		// In demo-only builds nothing is merged: the queue is either wiped for the debug users or
		// left as it is before newWay sends it.
		if (Tools.isONLYDEMO)
			checkDemoRemove();
		else
			createJsons();
		newWay();
		Log.e("SBackup", "FINISH doInBacjground");
		return null;
	}

	/**
	 * Reads only the first user row; the backup table is emptied only when that user's id is
	 * "Debug" or "Debug2", so an empty user table leaves it untouched.
	 */
	private void checkDemoRemove() {
		SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
		Cursor row = db.rawQuery("SELECT userId FROM user", null);
		if (row.moveToFirst()) {
			if (row.getString(0).equals("Debug") || row.getString(0).equals("Debug2"))
				db.delete("backup", null, null);
		}
		ToolsDataBase.closeAll(row,db);
	}

	/**
	 * Folds every GROUP row with idc "0" into one row so that newWay can send them in a single
	 * request.
	 */
	private void createJsons() {
		JSONArray jArrayTemp;
		JSONArray jArray = new JSONArray();
		List<String> listId = new ArrayList<String>();
		SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
		// If any backup row holds the message "F", the merge is skipped for this run and the rows
		// stay as they are.
		Cursor row = db.rawQuery("SELECT id FROM backup WHERE message=?", new String[] { "F" });
		if (row.moveToFirst()) {
			ToolsDataBase.closeAll(row,db);
		} else {
			row.close();
			row = db.rawQuery("SELECT id,message FROM backup WHERE idDriver=? AND idc=?", new String[] { "GROUP", "0" });
			if (row.moveToFirst()) {
				do {
					try {
						// A message that is already an array contributes each element, and any
						// other message is parsed as one object; a message that fails to parse
						// throws before its id is recorded, so that row is neither merged nor
						// deleted.
						jArrayTemp = Tools.isJArray(row.getString(1));
						if (jArrayTemp != null) {
							for (int x = 0; x < jArrayTemp.length(); x++) {
								jArray.put(jArrayTemp.getJSONObject(x));
							}
						} else
							jArray.put(new JSONObject(row.getString(1)));
						listId.add(row.getString(0));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (row.moveToNext());
				// Example: row 4 holds [a,b] and row 7 holds {c}, so row 4 is rewritten to [a,b,c]
				// with statusCode 15 and row 7 is deleted. The first id collected keeps the merged
				// data.
				if (listId.size() > 0) {
					ToolsDataBase.updateRow(db,new String[]{"message","statusCode"},new String[]{jArray+"","15"},"backup","id=?",new String[]{listId.get(0)});
					for (int x = 1; x < listId.size(); x++) {
						ToolsDataBase.deleteRow(db, "backup", "id", listId.get(x));
					}
				}
			}
			ToolsDataBase.closeAll(row, db);
			row.close();
			db.close();
		}
	}

	private void readDataCreateJson() {
		String idUpdate = null;
		JSONArray jArray = new JSONArray();
		SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
		Cursor row = db.rawQuery("SELECT * FROM backup WHERE message!=? AND idc!=?", new String[] { "JSON", "E" });
		List<String> idList = new ArrayList<String>();
		Log.e("SendBackup", "ROWS: " + row.getCount());
		if (row.moveToFirst()) {
			do {
				String driverId = row.getString(1);
				String idc = row.getString(2);
				String statusCode = row.getString(3);
				String message = row.getString(4);
				String timeStamp = row.getString(5);
				JSONObject jObj = new JSONObject();
				if (message.equals("F"))
					return;
				else {
					if (driverId != null && driverId.equals("GROUP") && !idc.equals("0")) {
						// grouped records with a non-zero counter are skipped
					} else if (driverId != null && driverId.equals("GROUP") && idc.equals("0")) {
						try {
							jArray = new JSONArray(message);
							idUpdate = row.getString(0);
						} catch (Exception e) {
						}
						Log.e("SendBackup", "Found Previos Jarray Preparing To Accumulate " + jArray);
					} else {
						idList.add(row.getString(0));
						try {
							JSONObject json = Tools.isJson(message);
							Log.e("SendBackup", "JSON: " + json);
							if (json != null)
								jObj = json;
							else {
								if (message.contains("valid")) {
									String[] array = message.split("_");
									String valid = message.substring(message.length() - 1, message.length());
									jObj.put("message", array[0]);
									jObj.put("valid", valid);
								} else
									jObj.put("message", message);
							}
							jObj.put("driverId", driverId);
							jObj.put("statusCode", statusCode);
							jObj.put("timeStamp", timeStamp);
							JSONObject jAlreadySaved = Tools.isJsonStatusAlreadySaved(jArray, statusCode);
							if (statusCode.equals("3")) {
								json = Tools.setJsonStatus3(jAlreadySaved, jObj, idc);
								if (json != null) {
									jArray.put(json);
								}
							} else
								jArray.put(jObj);
						} catch (Exception e) {
						}
					}
				}
			} while (row.moveToNext());
		}
		Log.e("SendBackup", "idList: " + idList);
		if (idList != null && idList.size() > 0) {
			for (String str : idList)
				db.execSQL("DELETE FROM backup WHERE id=?;", new Object[] { str });
			if(idUpdate != null)
				db.execSQL("UPDATE backup SET message=? WHERE id=?;", new Object[] { "" + jArray, idUpdate });
			else {
				idList.clear();
				Log.e("SendBackup", "jArray To Backup: "+jArray);
				idList.add("GROUP");
				idList.add("0");
				idList.add("");
				idList.add("" + jArray);
				idList.add("");
				ToolsDataBase.saveToDataBase(db, "backup", ToolsDataBase.tableFieldsBackup, idList);
			}
		}
		ToolsDataBase.closeAll(row, db);
	}

	private void sendDataFormatJson() {
		Properties p = Tools.getPropertyFile(c);
		SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
		Cursor row = db.rawQuery("SELECT * FROM backup WHERE message!=? AND idc!=?", new String[] { "JSON", "E" });
		Log.e("SendBack", "Rows: " + row.getCount());
		if (row.moveToFirst()) {
			String id = row.getString(0);
			int counter = Integer.parseInt(row.getString(2)) + 1;
			Log.e("SendBackup", "IDC: " + row.getString(2) + " Counter: " + counter);
			String data = row.getString(4);
			String response = Tools.connectToUrl(p.getProperty("URL_ALL") + "events&counter=" + row.getString(2), null, true, true);
			response = "OK";
			Log.e("SendBackup", "response: " + response);
			if (response != null && response.equals("OK")) {
				try {
					JSONArray jA = new JSONArray();
					try {
						jA = new JSONArray(data);
					} catch (Exception e1) {
					}
					Log.e("SendBackup", "About To Save Data To Movements: " + jA);
					ToolsDataBase.deleteRow(db, "backup", "id", id);
					Log.e("SendBackup", "Saved Jarray deleted");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else
				db.execSQL("UPDATE backup SET idc='" + counter + "' WHERE id='" + row.getString(0) + "';");
		}
		ToolsDataBase.checkMovementsTimer(c, db);
		ToolsDataBase.closeAll(row, db);
	}

	private void sendDataOldWay() {
		Properties p = Tools.getPropertyFile(c);
		SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
		Cursor row = db.rawQuery("SELECT * FROM backup WHERE message!=? AND idc!=?", new String[] { "JSON", "E" });
		Log.e("SendBack", "Rows: " + row.getCount());
		if (row.moveToFirst()) {
			String id = row.getString(0);
			int counter = Integer.parseInt(row.getString(2)) + 1;
			Log.e("SendBackup", "IDC: " + row.getString(2) + " Counter: " + counter);
			String data = row.getString(4);
			try {
				JSONArray jArray = new JSONArray(data);
				HashMap<String, String> params;
				String urlType;
				JSONObject json;
				for (int x = 0; x < jArray.length(); x++) {
					urlType = p.getProperty("URL");
					json = jArray.getJSONObject(x);
					String statusCode = json.getString("statusCode");
					if (statusCode.equals(p.getProperty("sosCode")))
						urlType += p.getProperty("SOS");
					else if (statusCode.equals(p.getProperty("unhookOut")) || statusCode.equals(p.getProperty("unhook")))
						urlType += p.getProperty("TRUCK_EVENT3");
					else if (statusCode.equals(p.getProperty("loadingLeave")) || statusCode.equals(p.getProperty("start")))
						urlType += p.getProperty("TRUCK_EVENT3");
					else if (statusCode.equals(p.getProperty("currentLoca")))
						urlType += p.getProperty("TRUCK_EVENT3");
					else if (statusCode.equals(p.getProperty("unhookOut")) || statusCode.equals(p.getProperty("unhook"))
							|| statusCode.equals(p.getProperty("restStart")) || statusCode.equals(p.getProperty("restFinish"))
							|| statusCode.equals(p.getProperty("arriveOrigin")) || statusCode.equals(p.getProperty("arriveDest"))
							|| statusCode.equals(p.getProperty("startOut")) || statusCode.equals(p.getProperty("hookOn")))
						urlType += p.getProperty("TRUCK_EVENT3");
					else if (statusCode.equals(p.getProperty("start")) || statusCode.equals(p.getProperty("startOut")))
						urlType += p.getProperty("START_TASK");
					else
						urlType += p.getProperty("TRUCK_EVENT");
					params = Tools.convertJsonToHash(json);
					String response = Tools.connectToUrl(urlType, params, true,true);
					Log.e("SendBackup", "StatusCode: " + statusCode + " Url: " + urlType + " Params: " + params + "\nResponse: " + response);
				}
			} catch (Exception e) {
			}
			Tools.connectToUrl(p.getProperty("URL_ALL") + "events&counter=" + row.getString(2), null, true, true);
			String response = "OK";
			if (response != null && response.equals("OK")) {
				try {
					JSONArray jA = new JSONArray(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else
				db.execSQL("UPDATE backup SET idc='" + counter + "' WHERE id='" + row.getString(0) + "';");
		}
		ToolsDataBase.closeAll(row, db);
	}

	/**
	 * Sends each GROUP row, whatever its idc, as its own request and deletes only the rows the
	 * server accepted.
	 */
	private void newWay() {
		HashMap<String,JSONArray> hash = new HashMap<String,JSONArray>();
		SQLiteDatabase db = ToolsDataBase.initalizeDB(c);
		Cursor row = db.rawQuery("SELECT id,message FROM backup WHERE idDriver=?", new String[]{"GROUP"});
		if(row.moveToFirst()){
			do{
				try {
					// A single JSON object, as most GROUP rows hold until createJsons merges them, is
					// sent as a one-element array; any other message is skipped and stays queued.
					JSONArray jArray = Tools.isJArray(row.getString(1));
					// Keyed by row id, so each request can be traced back to the row it came from.
					// HashMap iteration gives no fixed sending order.
					hash.put(row.getString(0),jArray != null ? jArray : new JSONArray().put(new JSONObject(row.getString(1))));
				}catch (Exception e){}
			}while(row.moveToNext());
		}
		// The database is closed during the network calls and reopened afterwards just for the
		// deletes.
		ToolsDataBase.closeAll(row, db);
		// Declared outside the try, so if one upload throws, the rows already accepted are still
		// deleted below.
		List<String> listIds = new ArrayList<String>();
		try {
			HashMap<String,String> params;
			JSONArray jArray;
			String url,key,response;
			JSONObject json;
			Properties p = Tools.getPropertyFile(c);
			for(Map.Entry<String, JSONArray> map : hash.entrySet()){
				key = map.getKey();
				jArray = map.getValue();
				json = new JSONObject();
				json.put("data", jArray);
				params = new HashMap<String,String>();
				// The server expects one "request" parameter holding {"data":[...]}.
				params.put("request",""+json);
				url = p.getProperty("URL_ALL")+p.getProperty("EVENTS");
				response = Tools.connectToUrl(url, params,true, false);
				Tools.saveToFile("URL: "+url+"\nParams: "+params+"\nResponse: "+response);
				Log.e("SBackup", "Response: " + response+"\nParams:"+params);
				if(response != null)
					response = Tools.getResponsePayLoad(response, "response");
				// Only a payload equal, ignoring case, to the eventAcceptedByServer4 property
				// counts as accepted. A null or different reply keeps the row and records an ERR
				// entry with that reply through Tools.backUp.
				if(response != null && response.equalsIgnoreCase(Tools.getPropertyFile(c).getProperty("eventAcceptedByServer4"))){
					listIds.add(key);
				} else {
					Tools.backUp(c,"ERR","0","15",response,Tools.getTimeStampInMillis());
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		db = ToolsDataBase.initalizeDB(c);
		for(String str : listIds){
			Log.e("SBackup", "Removing Register: " + str);
			ToolsDataBase.deleteRow(db, "backup", "id", str);
		}
		ToolsDataBase.closeAll(row, db);
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Void result) {
		// Asks any receiver registered for "android.upd.viewz" to redraw from the updated table.
		c.sendBroadcast(new Intent("android.upd.viewz"));
		Log.e("SBackup", "Finish");
		if (oBSend != null)
			oBSend.onFinish();
		int regs =ToolsDataBase.getCountBackup(c);
		int i = ToolsDataBase.getCount(c, "backup")-regs;
		// Work-order data is removed only when getCountBackup reports no remaining records.
		if(regs == 0)
			ToolsDataBase.removeWorkOrderData(c);
		// Error reporting starts after every backup run, whether or not uploads succeeded.
		new SendErrors(c).start();
		super.onPostExecute(result);
	}

	/**
	 * Callback for the caller of SendBackup; this task calls only onFinish.
	 */
	public interface OnBackupSend {
		public void onFinish();
		public void updateLayout(boolean align);
	}
}
