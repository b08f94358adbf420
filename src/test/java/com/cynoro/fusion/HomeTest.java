/*
 * Tests home after sign-in against the test server: the first sync filling the local tables, the
 * member card and counters, tile navigation, push notifications, pull-to-refresh and an offline
 * start. home signs in with the ENVOY number, builds MainKure and waits for background tasks.
 * badge, open and target turn the screen's state into strings a test can compare. Server content
 * is edited before home is built, or before pullDown when a test checks a refresh.
 */
package com.cynoro.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class HomeTest extends ServerTestBase {
    /**
     * Sign-in number of the member used throughout. server.account looks this account up with the
     * +52 prefix.
     */
    static final String ENVOY = "5522220002";

    /** Signs the envoy member in and opens home from PinNumber's intent, its first sync done. */
    MainKure home() {
        return home(signIn(ENVOY));
    }

    static MainKure home(Intent intent) {
        MainKure main = Robolectric.buildActivity(MainKure.class, intent).setup().get();
        // Waits for background tasks, so the first sync has finished before callers read the
        // tables or views.
        waitForTasks();
        return main;
    }

    static String badge(TextView counter) {
        // A hidden counter reads as the empty string, so comparing with the empty string checks
        // that the badge is gone.
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
    }

    /** A finger drags the home screen down, as the user pulls to refresh. */
    static void pullDown(MainKure main) throws Exception {
        View swipe = main.findViewById(R.id.swipe_container);
        long t = SystemClock.uptimeMillis();
        // Goes down at y=50, then moves from 60 to 900 in 40-pixel steps (22 moves), then comes up
        // at 900 one second after the start. This drag is what the test uses to start a refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 900; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
        // Robolectric does not draw, so the spinner's animation, at whose end the listener is
        // called, is ended by hand.
        ViewGroup layout = (ViewGroup) swipe;
        // The spinner is the child that is not the ScrollView: child 1 when the ScrollView comes
        // first, else child 0.
        View spinner = layout.getChildAt(0) instanceof ScrollView ? layout.getChildAt(1) : layout.getChildAt(0);
        // onAnimationEnd is not public on View, so it is reached by reflection.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(spinner);
        waitForTasks();
    }

    /** The screen that clicking the view starts. */
    static Intent open(Activity a, int id) {
        // Clearing first means the intent read back belongs to this click. assertNotNull fails the
        // test if the view started nothing.
        shadowOf(a).clearNextStartedActivities();
        a.findViewById(id).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    static String target(Intent i) {
        return i.getComponent().getClassName();
    }

    @Test
    public void homeSyncsTheFeedsAndDrawsTheMemberCard() throws Exception {
        // Jazz Night ends tonight: on its last day it still counts among the new events
        server.content("event").getJSONObject(0).put("startsOn", LocalDate.now().minusDays(1) + "T20:00:00").put("endsOn", LocalDate.now() + "T23:59:59");
        MainKure main = home();

        // These are the fixed row counts that the served fixtures produce in each local table
        // after the first sync.
        assertEquals(4, count("TablaDatosCalendario"));
        assertEquals(6, count("TablaDatosStores"));
        assertEquals(4, count("TablaDatosPromotions"));
        assertEquals(1, count("TablaDatosRedeemCards"));
        assertEquals(4, count("TablaDatosCategory"));
        assertEquals(4, count("TablaDatosActivities"));
        assertEquals(4, count("TablaDatosProducts"));
        assertEquals(2, count("TablaDatosEnvoyInvite"));
        assertEquals("800", stored("SELECT pointsBalance FROM TablaDatosGiftData"));
        assertNotNull(main.Patrocinador_main.getDrawable());

        assertEquals("Bruno", main.firstname);
        assertEquals("100202", main.card_number);
        // The card year is the first four characters of the account's registeredOn.
        assertEquals(server.account("+52" + ENVOY).getString("registeredOn").substring(0, 4), main.year);
        assertNotNull(main.FotoUsuario);
        assertFalse(main.isPhotoAccountNull);
        assertFalse(main.isCardNull);
        assertEquals("800", main.txtL.getText().toString());
        assertEquals("1500", main.txtEn.getText().toString());

        // The badges count new items: all four events, including the one that ends today, all six
        // stores, all four promotions, but only two of the four products.
        assertEquals("4", badge(main.CounterEvent));
        assertEquals("6", badge(main.CounterStore));
        assertEquals("4", badge(main.CounterPromo));
        assertEquals("2", badge(main.CounterNewProduct));
    }

    @Test
    public void aPhotoThatDidNotDownloadIsFetchedOnTheNextStart() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // a body that is no image decodes to null, as on a device
        JSONObject bruno = server.account("+52" + ENVOY);
        String photo = bruno.getString("imageUrl");
        bruno.put("imageUrl", photo.replace("/img/", "/gone/"));   // answered with no image
        Intent intent = signIn(ENVOY);
        // The same intent is built twice. The first start leaves the photo null, and the second
        // start, after the URL is restored, fetches it.
        assertTrue(home(intent).isPhotoAccountNull);
        bruno.put("imageUrl", photo);
        assertFalse(home(intent).isPhotoAccountNull);
    }

    @Test
    public void eachTileOpensItsScreen() {
        MainKure main = home();
        assertEquals("http://retailer.example/resources/community/", open(main, R.id.RL_forums).getStringExtra("Link"));
        assertEquals("http://retailer.example/resources/", open(main, R.id.RL_social).getStringExtra("Link"));
        assertEquals(Perfil.class.getName(), target(open(main, R.id.imageEdit)));
        assertEquals(Perfil.class.getName(), target(open(main, R.id.btn_hidden)));
        assertEquals(Calendario.class.getName(), target(open(main, R.id.RL_Events)));
        // Opening the events tile clears its badge, checked right after the click.
        assertEquals("", badge(main.CounterEvent));
        assertEquals(category_store.class.getName(), target(open(main, R.id.RL_Stores)));
        assertEquals(Evento_imagen.class.getName(), target(open(main, R.id.imagenP)));
        assertEquals(Promotions.class.getName(), target(open(main, R.id.RL_promotions)));
        assertEquals(Products_catalog.class.getName(), target(open(main, R.id.RLnew_product)));
        assertEquals(Wallet.class.getName(), target(open(main, R.id.RL_my_activities)));

        Intent loyalty = open(main, R.id.RLMyL_points);
        assertEquals(Loyalty_points_new.class.getName(), target(loyalty));
        // Each getBooleanExtra default is the opposite of the expected value, so a missing extra
        // fails. Loyalty gets true and the points balance; envoy gets false and its own total.
        assertTrue(loyalty.getBooleanExtra("condition", false));
        assertEquals("800", loyalty.getStringExtra("loyalty"));
        Intent envoy = open(main, R.id.RLMy_points);
        assertEquals(Envoy_points.class.getName(), target(envoy));
        assertFalse(envoy.getBooleanExtra("condition", true));
        assertEquals("1500", envoy.getStringExtra("envoy"));
    }

    @Test
    public void rightAfterSignInTheCardOpensTheMemberQr() throws Exception {
        // Built without waiting for tasks, so the card is tapped before the first sync finishes.
        Intent qr = open(Robolectric.buildActivity(MainKure.class, signIn(ENVOY)).setup().get(), R.id.imagenP);
        Evento_imagen screen = Robolectric.buildActivity(Evento_imagen.class, qr).setup().get();
        waitForTasks();
        assertTrue(((TextView) screen.findViewById(R.id.textView1)).getText().toString().endsWith("100202"));
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.img_show)).getDrawable()).getBitmap();
        int[] px = new int[shown.getWidth() * shown.getHeight()];
        // Reads every pixel of the shown bitmap and decodes it with ZXing's QR reader. The decoded
        // text must equal the account's scanCode.
        shown.getPixels(px, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        BinaryBitmap bin = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(shown.getWidth(), shown.getHeight(), px)));
        assertEquals(server.account("+52" + ENVOY).getString("scanCode"), new QRCodeReader().decode(bin).getText());
    }

    @Test
    public void theCommunityTileLoadsItsPage() {
        Intent web = open(home(), R.id.RL_forums);
        VistaWeb page = Robolectric.buildActivity(VistaWeb.class, web).setup().get();
        assertEquals("http://retailer.example/resources/community/",
                shadowOf((WebView) page.findViewById(R.id.PlantillaWeb)).getLastLoadedUrl());
    }

    @Test
    public void homeSendsThePushTokenWithItsSession() {
        home();
        // The token the server holds for the account must equal the one FirebaseInstanceId reports
        // on this device.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.pushTokens().get("+52" + ENVOY));
    }

    /** The screen a tap on the notification of a message of this type opens. */
    static Intent tapOn(String type) {
        // Uses Firebase's messaging action but starts the FirebaseMessagingService of this
        // package, with a push's type and message extras.
        Intent push = new Intent(com.google.firebase.messaging.FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("type", type).putExtra("message", "News: " + type);
        Robolectric.buildService(FirebaseMessagingService.class, push).create().startCommand(0, 1);
        // Reads the notification posted with id 0 and returns the intent saved in its
        // contentIntent, which is what a tap would start.
        Notification n = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("News: " + type, shadowOf(n).getContentText().toString());
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void aPushMessageOpensTheScreenOfItsType() {
        home();
        // Purchases and Points open loyalty with the balance, and the four envoy types open envoy
        // points with its total. Promotions and Events open their lists, while NewProducts and
        // General open home.
        for (String type : new String[]{"Purchases", "Points"}) {
            Intent i = tapOn(type);
            assertEquals(Loyalty_points_new.class.getName(), target(i));
            assertEquals("800", i.getStringExtra("loyalty"));
        }
        for (String type : new String[]{"EnvoyRecruitAccepted", "EnvoyAccepted", "EnvoyRejected", "EnvoyPoints"}) {
            Intent i = tapOn(type);
            assertEquals(Envoy_points.class.getName(), target(i));
            assertEquals("1500", i.getStringExtra("envoy"));
        }
        assertEquals(Promotions.class.getName(), target(tapOn("Promotions")));
        assertEquals(Calendario.class.getName(), target(tapOn("Events")));
        assertEquals(MainKure.class.getName(), target(tapOn("NewProducts")));
        assertEquals(MainKure.class.getName(), target(tapOn("General")));
    }

    @Test
    public void aPullToRefreshBringsAChangedAndANewRow() throws Exception {
        MainKure main = home();
        open(main, R.id.RL_promotions);
        assertEquals("", badge(main.CounterPromo));

        // updatedOn is set two seconds past now in UTC, in the feed's second-precision format, so
        // the change is newer than the stored row.
        String now = LocalDateTime.now(ZoneOffset.UTC).plusSeconds(2).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        JSONObject changed = server.content("promotion").getJSONObject(0).put("title", "3x1 Coffee").put("updatedOn", now);
        // The new row is a copy of the changed one with id 9 and another title.
        server.content("promotion").put(new JSONObject(changed.toString()).put("id", 9).put("title", "Free dessert"));
        server.account("+52" + ENVOY).put("pointsBalance", 950);
        pullDown(main);

        assertEquals("3x1 Coffee", stored("SELECT Title FROM TablaDatosPromotions WHERE ID = '1'"));
        assertEquals("Free dessert", stored("SELECT Title FROM TablaDatosPromotions WHERE ID = '9'"));
        assertEquals(5, count("TablaDatosPromotions"));
        // Opening the tile had cleared the promotions badge. After the refresh it shows 2, the
        // changed row and the new one.
        assertEquals("2", badge(main.CounterPromo));
        assertEquals("950", main.txtL.getText().toString());
    }

    @Test
    public void offlineHomeShowsTheSnackbarAndTheCachedCard() {
        Intent intent = signIn(ENVOY);
        // A first online start fills the local cache. Then the network is reported absent and the
        // server is stopped.
        Robolectric.buildActivity(MainKure.class, intent).setup();
        waitForTasks();
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        server.stop();

        // A second start with the same intent has only the cache to draw from.
        MainKure offline = Robolectric.buildActivity(MainKure.class, intent).setup().get();
        waitForTasks();
        // Idles the main looper, so anything posted to it, such as the snackbar, is run before the
        // checks.
        ShadowLooper.idleMainLooper();
        TextView bar = offline.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertEquals("No internet connection!", bar.getText().toString());
        assertEquals("800", offline.txtL.getText().toString());
        assertEquals("100202", offline.card_number);
        assertNotNull(offline.FotoUsuario);
        // The refresh spinner must not be left running when offline.
        assertFalse(offline.swipeLayout.isRefreshing());
    }
}
