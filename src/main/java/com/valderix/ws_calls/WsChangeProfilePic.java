/*
 * Uploads a new profile picture for one user id on a background thread, and deletes the local
 * foto.jpg from external storage once the server accepts it. onPreExecute writes a timestamped
 * trace to a file when the "Info" preference "d" is "1". newWay posts a hand-built
 * {"data":[{ID:id,PIC:pic}]} string as the "request" parameter and returns the raw reply, or null
 * on any exception. onPostExecute extracts the "response" payload and compares it with the
 * configured acceptance value.
 */
package com.valderix.ws_calls;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.valderix.tools.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class WsChangeProfilePic extends AsyncTask<Void, String, String> {

    String id,pic;
    Context context;
    List<String> list;
    String mode;

    public WsChangeProfilePic(Context mContext, String id, String pic) {
        context = mContext;
        this.id = id;
        this.pic = pic;
    }

    @Override
    protected void onPreExecute() {
        list = new ArrayList<String>();
        list.clear();
        // When the stored mode is "1", the picture change is traced to a file.
        mode = Tools.getSharedPreferencesEdit(context,"Info","d");
        if(mode.equals("1"))
            Tools.saveToFile("Changing User Pic "+ Tools.getTimeStamp());
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... param) {
        return newWay();
    }

    private String newWay(){
        String response = null;
        try {
            Properties p = Tools.getPropertyFile(context);
            JSONArray jArray = new JSONArray();
            JSONObject json = new JSONObject();
            json.put(p.getProperty("ID"),id);
            json.put(p.getProperty("PIC"),pic);
            jArray.put(json);
            HashMap<String,String>params = new HashMap<String,String>();
            // The key names come from the property file, and the two values are joined into the
            // string as they are.
            params.put("request",""+"{\"data\":[{\""+p.getProperty("ID")+"\":\""+id+"\",\""+p.getProperty("PIC")+"\":\""+pic+"\"}]}");
            response = Tools.connectToUrl(p.getProperty("URL_ALL")+p.getProperty("PROFILEPIC"), params, true, false);
            Log.e("WsChangeProfilePic","Response: "+response+"\nParams:"+params);
            Log.e("WsChangeProfilePic","Pic: "+pic);
            Log.e("WsChangeProfilePic","JSON: "+json);
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        if(result != null)
            result = Tools.getResponsePayLoad(result, "response");
        // The same acceptance value that the backup upload uses decides success; on a null or
        // other reply the photo file is kept.
        if(result != null && result.equalsIgnoreCase(Tools.getPropertyFile(context).getProperty("eventAcceptedByServer4"))){
            File file = new File(Environment.getExternalStorageDirectory()+File.separator+"foto.jpg");
            if(file.exists())
                file.delete();
        }
        super.onPostExecute(result);
    }

}
