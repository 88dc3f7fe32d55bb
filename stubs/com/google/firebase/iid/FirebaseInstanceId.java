// Stand-in for Firebase's FirebaseInstanceId (Firebase is not served by any registry reachable here
// and no push service runs on this machine): the token is a random UUID made once per install and
// kept in the application's SharedPreferences "firebase_iid".
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    /** The install's token, or null while no application is running to keep it. */
    public synchronized String getToken() {
        Context app = currentApplication();
        if (app == null) return null;
        SharedPreferences prefs = app.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            // Made at once here, unlike Firebase, whose getToken may give null until fetched.
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
