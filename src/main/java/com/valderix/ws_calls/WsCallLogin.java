/*
 * Sends the typed username and password to the login service on a background thread, then reads
 * the reply on the UI thread. newWay stores the raw reply in responce; onPostExecute first calls
 * getJson, which saves the user on success and may rewrite responce to "NOU" or "NOP", and only
 * then picks the dialog or navigation from those values. So getJson must run before the branches
 * that test responce.
 */
package com.valderix.ws_calls;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valderix.fragments.FrgLogin;
import com.valderix.orbinetwork_trucking.R;
import com.valderix.push.AsyncSendToken;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class WsCallLogin extends AsyncTask<Void, String, Void> {

    /**
     * responce holds the raw server reply until getJson replaces it with "NOU" or "NOP" for a
     * rejected user or password.
     */
    String company,responce,username,password;
    /**
     * Starts empty so the "ERROR" test in onPostExecute works when getJson never reached the image
     * field.
     */
    String base64="";
    /**
     * Set only when parsing or saving the reply throws; it then becomes the error text shown.
     */
    String failure;
    Context context;
    /**
     * Created in onPreExecute and filled by getJson in the column order of
     * ToolsDataBase.tableFieldsUser.
     */
    List<String> list;
    /**
     * Stays true unless oldWay finds an empty reply and the connectivity check fails.
     */
    boolean isInternetActive = true;

    public WsCallLogin(Context mContext, String user, String pass) {
        context = mContext;
        username = user;
        password = pass;
    }

    @Override
    protected void onPreExecute() {
        list = new ArrayList<String>();
        list.clear();
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... param) {
        newWay();
        return null;
    }

    private void newWay(){
        try {
            Properties p = Tools.getPropertyFile(context);
            HashMap<String,String>params = new HashMap<String,String>();
            // Parameter names come from the property file, so the server field names can change
            // without code changes.
            params.put(p.getProperty("LOGIN_USERNAME"),username);
            params.put(p.getProperty("LOGIN_PASSWORD"),password);
            JSONObject json = Tools.getJsonFormatRequest(params);
            params.clear();
            // The fields are sent as one JSON document under the "request" parameter, not as
            // separate form fields.
            params.put("request",""+json);
            responce = Tools.connectToUrl(p.getProperty("URL_ALL")+p.getProperty("LOGIN"), params, true, false);
            Log.e("WsCallLogin","Response: "+responce);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void oldWay(){
        try {
            Properties p = Tools.getPropertyFile(context);
            HashMap<String,String> params = new HashMap<String,String>();
            params.put(p.getProperty("OPC"),p.getProperty("LOGIN"));
            params.put(p.getProperty("LOGIN_USERNAME"),username);
            params.put(p.getProperty("LOGIN_PASSWORD"),password);
            responce = Tools.connectToUrl(p.getProperty("URL")+p.getProperty("LOGIN"), params, true, false);
            if(responce == null || responce.isEmpty())
                isInternetActive = Tools.isInternetAvailable("google.com");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        boolean correct = getJson();
        Log.e("WsCallLogin","Result: "+responce+" Correct: "+correct);
        // A raw reply of exactly "NOU" or "NOP" also reaches these branches, because getJson skips
        // replies shorter than 5 characters.
        if(responce != null && responce.equals("NOU")){
            Tools.showDialog(context, "Error", Tools.getString(context, R.string.invalid_user), Tools.getString(context, R.string.close));
            FrgLogin.restoreFields(false);
        }else if(responce != null && responce.equals("NOP")){
            Tools.showDialog(context, "Error", Tools.getString(context, R.string.invalid_pass), Tools.getString(context, R.string.close));
            FrgLogin.restoreFields(true);
        }else if(!correct){
            String error = Tools.getString(context, R.string.user) + " " + username+" "+Tools.getString(context, R.string.not_valid);
            // Example: responce is null and isInternetActive is true, so the text becomes
            // internet_no_available. A non-empty reply that was not accepted keeps the "user ...
            // not valid" text.
            if((responce != null && !responce.isEmpty()) || isInternetActive) {
                if((responce == null || responce.isEmpty()) && isInternetActive)
                    error = Tools.getString(context, R.string.internet_no_available);
            }else
                error = Tools.getString(context, R.string.internet_no_available);
            // A reply that could not be read or stored shows that error, not the user's name.
            if (failure != null)
                error = failure;

            Tools.showDialog(context, "Error",error, Tools.getString(context, R.string.close));
            FrgLogin.restoreFields(true);
        }else if (base64.equalsIgnoreCase("ERROR")) {
            Tools.showDialog(context, "CONEXION", "NOT FOUND", "OK");
            FrgLogin.restoreFields(false);
        } else {
            // Only after a successful login is the Firebase token registered and the home screen
            // opened.
            new AsyncSendToken(context, FirebaseInstanceId.getInstance().getToken()).start();
            FrgLogin.seeHome(context);
        }
        super.onPostExecute(result);
    }

    private boolean getJson() {
        JSONObject jsonObj;
        boolean correct = false;
        // Replies under 5 characters count as failures without parsing.
        if(responce == null || responce.length() < 5) {
            return correct;
        }else {
            try {
                Log.e("WsCallLogin", "Response: " + responce);
                jsonObj = new JSONObject(responce);
                // Every field is read before saveToDataBase, so a missing key throws, sets failure
                // and stores nothing.
                if(jsonObj.has("response") && jsonObj.getString("response").equals("ok")) {
                    jsonObj = jsonObj.getJSONObject("data");
                    base64 = jsonObj.getString("image");
                    list.add(jsonObj.getString("id"));
                    list.add(jsonObj.getString("name"));
                    list.add(jsonObj.getString("userType"));
                    list.add(jsonObj.getString("cel"));
                    list.add(jsonObj.getString("companyName"));
                    list.add(jsonObj.getString("image"));
                    ToolsDataBase.saveToDataBase(context, "user", ToolsDataBase.tableFieldsUser, list);
                    correct = true;
                }else if(jsonObj.has("response") && jsonObj.has("extra") && jsonObj.getString("extra").equals("NOU")){
                    responce = "NOU";
                }else if(jsonObj.has("response") && jsonObj.has("extra") && jsonObj.getString("extra").equals("NOP")){
                    responce = "NOP";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                failure = ex.toString();
            }
            return correct;
        }
    }
}
