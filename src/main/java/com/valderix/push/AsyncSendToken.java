/*
 * Background thread that registers a push token with the server for the stored driver id. run
 * posts userId and token to the URL built from the URL and TOKEN properties. When no token was
 * passed, it takes one from FirebaseInstanceId. It repeats the request every 1.5 seconds until the
 * trimmed reply matches an accepted-response property. Without a stored driver id or an available
 * token, no request is made.
 */
package com.valderix.push;

import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import java.util.HashMap;
import java.util.Properties;

public class AsyncSendToken extends Thread {
    private Context context;
    private String token;

    public AsyncSendToken(Context context, String token) {
        this.context = context;
        this.token = token;
    }

    @Override
    public void run() {
        String uniqueID = ToolsDataBase.getDriverId(context);
        if(uniqueID!=null) {
            Properties p = Tools.getPropertyFile(context);
            String url = p.getProperty("URL") + p.getProperty("TOKEN");
            HashMap<String, String> params = new HashMap<>();
            params.put("userId", uniqueID);

            if (token == null) {
                token = FirebaseInstanceId.getInstance().getToken();
            }
            if (token != null) {
                params.put("token", token);
                boolean isOk = false;
                do {
                    String resp = Tools.connectToUrl(url, params, true, true);
                    Log.e("AsycnTaskToken", "RESPONSE: " + resp);
                    // Either accepted property counts. A null reply, as after a failed connection,
                    // counts as rejected and leads to another attempt.
                    if (resp != null && (resp.trim().equals(p.getProperty("eventAcceptedByServer")) || resp.trim().equals(p.getProperty("eventAcceptedByServer2")))) {
                        isOk = true;
                    }
                    if (!isOk) {
                        try {
                            // The loop has no attempt limit, so the thread keeps retrying until
                            // the server accepts.
                            Thread.sleep(1500);
                        } catch (Exception ex) {
                        }
                    } else {
                        break;
                    }
                } while (!isOk);
                super.run();

            }
        }
    }
}
