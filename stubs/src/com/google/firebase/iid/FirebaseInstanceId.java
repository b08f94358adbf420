// Stand-in for Google's Firebase instance id (the push service is not available here).
// getToken() returns this install's push token: a random UUID made once, kept in memory for the
// process. The app never hands a context to getInstance(), so the stand-in learns the application
// context when one of the Firebase service base classes is created (or through setContext). When
// the token is made with a context known, the app's service for
// com.google.firebase.INSTANCE_ID_EVENT is started so that onTokenRefresh() runs.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

public class FirebaseInstanceId {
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
            if (token == null) {
                token = UUID.randomUUID().toString();
                made = true;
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
