/*
 * Sends the device's refreshed Firebase push token to the backend. onTokenRefresh reads the
 * current token and passes it with MainKure.session to registerToken, which posts a form with
 * pushType "0" and the token to the device/push endpoint under MainKure.api_url, with the session
 * as an ss-id cookie. When api_url is null nothing is sent.
 */
package com.cynoro.fusion;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {
    String PushType;

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        registerToken(token, MainKure.session);
    }

    public void registerToken(String token, String sesionID) {
        Log.e("TAG FIREBASE", "We are here");
        PushType = "0";
        OkHttpClient client = new OkHttpClient();
        FormBody pushForm = new FormBody.Builder()
                .add("pushType", PushType)
                .add("pushToken", token)
                .build();
        Log.e("TAG FIREBASE", "ya hicismo el cuerpo del post");
        if (MainKure.api_url != null) {
            Request post = new Request.Builder()
                    .url(MainKure.api_url + "device/push?format=json")
                    .post(pushForm)
                    .header("Cookie", "ss-id=" + sesionID + ";domain=backend.example")
                    .build();
            Log.e("TAG FIREBASE", "ya creamos un builder preparando el envio");
            try {
                // Synchronous call whose response is neither read nor checked; IO and other errors
                // are only logged.
                client.newCall(post).execute();
                Log.e("TAG FIREBASE", "supuestamente ya enviamos el id");
            } catch (IOException e) {
                Log.e("TAG FIREBASE", "error catch: " + e);
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("TAG FIREBASE", "error: " + e);
            }
        }else{
            Log.e("TAG FIREBASE", "es null");
        }
    }
}
