// Stand-in for Google's Firebase instance id (the push service is not available here).
// getToken() returns this install's push token: a random UUID made once. The app never hands a
// context to getInstance(), so the stand-in learns the application context when one of the
// Firebase service base classes is created (or through setContext). With a context known the
// token is kept in SharedPreferences ("firebase_iid_stand_in") and survives restarts; without one
// it lasts for the process. When a token is first made with a context known, the app's service for
// com.google.firebase.INSTANCE_ID_EVENT is started so that onTokenRefresh() runs.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "firebase_iid_stand_in";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private static Context appContext;
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Remembers the application context (not in the real API; called by the service base classes). */
    public static synchronized void setContext(Context context) {
        if (appContext == null && context != null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    public String getToken() {
        Context context;
        boolean made = false;
        synchronized (FirebaseInstanceId.class) {
            context = appContext;
            SharedPreferences prefs = context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (token == null && prefs != null) {
                token = prefs.getString(KEY_TOKEN, null);
            }
            if (token == null) {
                token = UUID.randomUUID().toString();
                made = true;
            }
            if (prefs != null && !token.equals(prefs.getString(KEY_TOKEN, null))) {
                prefs.edit().putString(KEY_TOKEN, token).apply();
            }
        }
        if (made && context != null) {
            try {
                Intent refresh = new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT);
                refresh.setPackage(context.getPackageName());
                context.startService(refresh);
            } catch (RuntimeException e) {
                Log.w("FirebaseInstanceId", "token refresh not delivered: " + e);
            }
        }
        return token;
    }
}
