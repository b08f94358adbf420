/*
 * Receives Firebase data messages and turns each one into a system notification whose tap target
 * depends on the message's "type" value. onMessageReceived picks a context and passes the
 * "message" and "type" values to showNotification. showNotification builds the target Intent, and
 * for point-related types it reads the current balance from the local BDKure database through
 * getBalanceLoyalty or getBalanceEnvoy. Every notification is posted under id 0, so a new one
 * replaces the one still shown.
 */
package com.cynoro.fusion;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.cynoro.libraries.fusion.BDKure;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try {
            Log.e("LLEGO MENSAJE", "Mensaje: "  + remoteMessage.getData().toString());
            // Uses MainKure's static context when it is set, and otherwise falls back to the
            // application context.
            Context context = MainKure.contexto_Main == null ? getApplicationContext() : MainKure.contexto_Main;
            // A message without a "type" key gives null, and switching on a null String throws
            // NullPointerException. The catch below logs that, and no notification is posted.
            showNotification(context , remoteMessage.getData().get("message"),remoteMessage.getData().get("type"));
            Log.e("firebase mensaje", remoteMessage.getData().get("message"));
            Log.e("firebase mensaje", "type: "+ remoteMessage.getData().get("type"));

        } catch (Exception e) {
            Log.e("fire notification", "error: "+e.getMessage());
        }

    }

    public void showNotification(Context context, String alert, String push_type) {
        Intent intent = new Intent(this, MainKure.class);
        Intent i;

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // pIntent reopens MainKure with CLEAR_TOP, but the later setContentIntent call in the
        // builder replaces it, so a tap uses contentIntent.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Purchases and Points open Loyalty_points_new with the loyalty balance. The four Envoy
        // types open Envoy_points with the envoy balance and loyalty "0". Every other type,
        // including an unknown one, opens MainKure.
        switch (push_type) {
            case "Purchases":
                i = new Intent(context, Loyalty_points_new.class);
                i.putExtra("condition", true);
                i.putExtra("loyalty", getBalanceLoyalty(context));
                i.putExtra("envoy", "0");
                break;

            case "NewProducts":
                i = new Intent(context, MainKure.class);
                i.putExtra("bandera", "1");
                break;
            case "Promotions":
                i = new Intent(context, Promotions.class);
                i.putExtra("bandera", "1");
                break;
            case "Events":
                i = new Intent(context, Calendario.class);
                i.putExtra("bandera", "1");
                break;
            case "Points":
                i = new Intent(context, Loyalty_points_new.class);
                i.putExtra("condition", true);
                i.putExtra("loyalty", getBalanceLoyalty(context));
                i.putExtra("envoy", "0");
                break;

            case "EnvoyRecruitAccepted":
                i = new Intent(context, Envoy_points.class);
                i.putExtra("condition", false);
                i.putExtra("loyalty", "0");
                i.putExtra("envoy", getBalanceEnvoy(context));
                break;
            case "EnvoyAccepted":
                i = new Intent(context, Envoy_points.class);
                i.putExtra("condition", false);
                i.putExtra("loyalty", "0");
                i.putExtra("envoy", getBalanceEnvoy(context));
                break;
            case "EnvoyRejected":
                i = new Intent(context, Envoy_points.class);
                i.putExtra("condition", false);
                i.putExtra("loyalty", "0");
                i.putExtra("envoy", getBalanceEnvoy(context));
                break;

            case "EnvoyPoints":
                i = new Intent(context, Envoy_points.class);
                i.putExtra("condition", false);
                i.putExtra("loyalty", "0");
                i.putExtra("envoy", getBalanceEnvoy(context));
                break;

            case "CardTypePromoted":
                i = new Intent(context, MainKure.class);
                break;

            case "General":
                i = new Intent(context, MainKure.class);
                break;

            default:
                i = new Intent(context, MainKure.class);
                break;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its
        // extras, so the tap carries the balance read just now.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                i, PendingIntent.FLAG_UPDATE_CURRENT);

        // The vibrate pattern alternates milliseconds of waiting and vibrating. The light blinks
        // white, 1000 ms on and 4000 ms off.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setAutoCancel(true)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(alert)
                        .setSmallIcon(R.drawable.k_products)
                        .setContentIntent(pIntent)
                        .setLights(Color.WHITE, 1000, 4000)
                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                        .setSound(notificationUri)
                        .setContentIntent(contentIntent);
        // Add as notification
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 replaces any notification this service posted earlier.
        manager.notify(0, mBuilder.build());
    }

    /**
     * Returns pointsBalance from the first row of TablaDatosGiftData as text, or "0" when the
     * table has no rows.
     */
    public static String getBalanceLoyalty(Context context) {
        BDKure BDKure = new BDKure(context.getApplicationContext(), null);
        SQLiteDatabase db=BDKure.getReadableDatabase();

        String pointsAmount = "0";
        Cursor cursor_points = db.rawQuery("Select pointsBalance From TablaDatosGiftData LIMIT 1",null);
        if(cursor_points.moveToFirst()){
            pointsAmount = cursor_points.getString(0);
        }

        return pointsAmount;
    }

    /**
     * Works the same way as getBalanceLoyalty, but reads the envoyBalance column; it gives "0"
     * when the table has no rows.
     */
    public static String getBalanceEnvoy(Context context) {
        BDKure BDKure = new BDKure(context.getApplicationContext(), null);
        SQLiteDatabase db=BDKure.getReadableDatabase();

        String pointsAmount = "0";
        Cursor cursor_points = db.rawQuery("Select envoyBalance From TablaDatosGiftData LIMIT 1",null);
        if(cursor_points.moveToFirst()){
            pointsAmount = cursor_points.getString(0);
        }

        return pointsAmount;
    }
}
