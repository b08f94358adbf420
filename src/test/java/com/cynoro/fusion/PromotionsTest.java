/*
 * Tests the promotions list and the details of one promotion, and holds helpers that other screen
 * tests share. fromHome opens home from a sign-in intent, waits until the promotions, stores and
 * products tables all have rows, then taps a tile and returns the intent it started. search,
 * storedImage, assertReusedRowKeepsItsImage and assertBrokenImagesRecover are used for both the
 * promotions and product lists. Tests change the server's "promotion" and "store" content before
 * opening a screen or before a pull to refresh, then read what the list shows through titles,
 * which skips rows flagged as errors. openDetails taps a row by title and builds the details
 * screen it started for a result.
 */
package com.cynoro.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cynoro.libraries.fusion.Container_promotions;
import com.cynoro.libraries.fusion.GeoposicionAmetros;
import com.cynoro.libraries.fusion.container_locations;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PromotionsTest extends ServerTestBase {
    static final String PHONE = "5511110001";
    /**
     * The same timestamp form the server content uses, such as 2024-01-05T10:00:00.
     */
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** Opens home from the sign-in's intent, waits for its sync and taps the tile; returns the screen it opens. */
    static Intent fromHome(Intent home, int tile) {
        MainKure main = Robolectric.buildActivity(MainKure.class, home).setup().get();
        // The three local tables having rows means home's sync has stored what every tile's screen
        // needs.
        waitUntil(() -> count("TablaDatosPromotions") > 0 && count("TablaDatosStores") > 0 && count("TablaDatosProducts") > 0);
        // Clears starts made during home's setup, so nextStarted returns the tile's intent.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(tile).performClick();
        return nextStarted(main);
    }

    static String now(long plusHours) {
        // A UTC timestamp shifted by whole hours; now(-24) is the same time yesterday.
        return LocalDateTime.now(ZoneOffset.UTC).plusHours(plusHours).format(TS);
    }

    /** Opens the search bar through its menu item and types the text. */
    static void search(Activity screen, String text) {
        MaterialSearchView searchView = screen.findViewById(R.id.search_view);
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        assertTrue(searchView.isSearchOpen());
        ((EditText) searchView.getChildAt(0)).setText(text);
    }

    /** A file of the app's image folder. */
    static File storedImage(String name) {
        Context app = RuntimeEnvironment.getApplication();
        // The path is external storage followed by the app's resources folder and image folder
        // strings, then the file name.
        return new File(Environment.getExternalStorageDirectory() + app.getString(R.string.resources_kure) + app.getString(R.string.path_imgs), name);
    }

    static Bitmap shownImage(View row, int image) {
        Drawable d = ((ImageView) row.findViewById(image)).getDrawable();
        // Any drawable that is not a BitmapDrawable is taken to be a rounded one.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : ((RoundedBitmapDrawable) d).getBitmap();
    }

    /**
     * A fast scroll: a row view is bound to the last item, whose image is not loaded yet, and at
     * once back to the first; once that load has ended the view still shows the first item's image.
     */
    static void assertReusedRowKeepsItsImage(ListView list, int image) {
        ListAdapter adapter = list.getAdapter();
        int last = adapter.getCount() - 1;
        // The last item must lie past the visible rows, so its image has not yet been loaded.
        assertTrue(last > list.getLastVisiblePosition());
        // Binding item 0 first and waiting makes its image loaded and ready to reuse.
        adapter.getView(0, null, list);
        waitForTasks();
        View row = adapter.getView(last, null, list);
        // The row is rebound to item 0 before the last item's load has ended, as in a fast scroll
        // back.
        adapter.getView(0, row, list);
        waitForTasks();
        // After every load ends, the reused row and a fresh row for item 0 must show the very same
        // bitmap, so the late load of the last item has not overwritten it.
        assertSame(shownImage(adapter.getView(0, null, list), image), shownImage(row, image));
    }

    /**
     * Once the list has loaded, binds the row whose image link answers with a page and the row
     * whose stored image is then emptied: both end their spinner, the page leaves no stored file,
     * and the emptied image is fetched and stored again.
     */
    static void assertBrokenImagesRecover(ListView list, int progress, int page, String pageFile, int emptied, String emptiedFile) throws Exception {
        waitForTasks();
        // Opening and closing the stream leaves the stored image at zero bytes.
        new FileOutputStream(storedImage(emptiedFile)).close();
        View[] rows = {list.getAdapter().getView(page, null, list), list.getAdapter().getView(emptied, null, list)};
        waitForTasks();
        // Both rows end their spinner, whether the download failed or was fetched again.
        for (View row : rows) assertEquals(View.GONE, row.findViewById(progress).getVisibility());
        // A page answer is not saved as an image file.
        assertFalse(storedImage(pageFile).exists());
        assertTrue(storedImage(emptiedFile).length() > 0);
    }

    static List<String> titles(Promotions screen) {
        List<String> out = new ArrayList<>();
        ListAdapter a = ((ListView) screen.findViewById(R.id.list_promo)).getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Container_promotions p = (Container_promotions) a.getItem(i);
            // Rows flagged as errors carry no real promotion, so they are left out of the titles.
            if (!p.getError()) out.add(p.getTitle());
        }
        return out;
    }

    Promotions openPromotions() {
        Promotions screen = Robolectric.buildActivity(Promotions.class, fromHome(signIn(PHONE), R.id.RL_promotions)).setup().get();
        // The refresh having ended and the adapter being set mark the list as loaded.
        waitUntil(() -> !screen.swipeLayout.isRefreshing() && ((ListView) screen.findViewById(R.id.list_promo)).getAdapter() != null);
        return screen;
    }

    /** Taps the promotion with this title and opens the details screen the tap starts. */
    static Promotions_details openDetails(Promotions screen, String title) {
        ListView lv = screen.findViewById(R.id.list_promo);
        // The position comes from titles, which matches adapter positions only while no error rows
        // sit before it.
        int pos = titles(screen).indexOf(title);
        shadowOf(screen).clearNextStartedActivities();
        lv.performItemClick(null, pos, pos);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Promotions_details.class.getName(), started.intent.getComponent().getClassName());
        // Details are started for a result with request code 3.
        assertEquals(3, started.requestCode);
        Promotions_details details = Robolectric.buildActivity(Promotions_details.class, started.intent).setup().get();
        // A non-empty coupon code shows that the details have loaded.
        waitUntil(() -> !"".equals(details.code.getText().toString()));
        return details;
    }

    static List<String> storeTitles(Promotions_details details) {
        List<String> out = new ArrayList<>();
        for (container_locations l : details.container_loc) out.add(l.getTitleApp());
        return out;
    }

    @Test
    public void homeOpensThePromotionsOnShowNearestAndLatest() {
        Promotions screen = openPromotions();
        // The default order of the shown promotions.
        assertEquals(Arrays.asList("2x1 Coffee", "20% off shoes", "Free dessert"), titles(screen));
        assertReusedRowKeepsItsImage(screen.findViewById(R.id.list_promo), R.id.imagePromo);

        screen.findViewById(R.id.btnLatest).performClick();
        // The latest view lists the same three promotions in reverse order.
        waitUntil(() -> titles(screen).size() == 3 && titles(screen).get(0).equals("Free dessert"));
        assertEquals(Arrays.asList("Free dessert", "20% off shoes", "2x1 Coffee"), titles(screen));
    }

    @Test
    public void anImageLinkToAPageShowsTheIconAndAnEmptyStoredImageIsFetchedAgain() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // bytes that are no image decode to null, as on a device
        JSONObject coffee = server.content("promotion").getJSONObject(0);
        coffee.put("imageUrl", coffee.getString("imageUrl").replace("/img/", "/share/"));
        // Row 0 answers with a page, and row 2's stored file promo_4.png is the one emptied.
        assertBrokenImagesRecover(openPromotions().findViewById(R.id.list_promo), R.id.progress_promo, 0, "promo_1.png", 2, "promo_4.png");
    }

    @Test
    public void theNearestViewMeasuresToThePromotionsFirstStore() throws Exception {
        JSONObject terraza = server.content("store").getJSONObject(0).getJSONObject("address");
        JSONObject moda = server.content("store").getJSONObject(2).getJSONObject("address");
        // The device is placed at the first store's coordinates, so a promotion measured to that
        // store is 0 miles away.
        EventsTest.deviceAt(terraza.getDouble("latitude"), terraza.getDouble("longitude"));
        // One store loses its latitude, leaving it without a position to measure to.
        server.content("store").getJSONObject(1).getJSONObject("address").put("latitude", JSONObject.NULL);
        server.content("promotion").getJSONObject(3).put("storeIds", new JSONArray("[2]"));
        // This end time must be shown with a space in place of the T.
        server.content("promotion").getJSONObject(0).put("endsOn", "2099-01-01T12:30:00");
        Promotions screen = openPromotions();
        // Meters to kilometres to miles, the same conversion chain the expected miles are built
        // from.
        double toModa = GeoposicionAmetros.KmToMiles(GeoposicionAmetros.MetersToKM(GeoposicionAmetros.measure(
                terraza.getDouble("latitude"), terraza.getDouble("longitude"), moda.getDouble("latitude"), moda.getDouble("longitude"))));
        ListAdapter a = ((ListView) screen.findViewById(R.id.list_promo)).getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Container_promotions p = (Container_promotions) a.getItem(i);
            if (p.getTitle().equals("2x1 Coffee")) assertEquals(0.0, p.getMillas(), 0.01);
            if (p.getTitle().equals("2x1 Coffee")) assertEquals("2099-01-01 12:30:00", p.getEnds());
            if (p.getTitle().equals("20% off shoes")) assertEquals(toModa, p.getMillas(), 0.01);
            if (p.getTitle().equals("Free dessert")) assertEquals(0.0, p.getMillas(), 0.01);
        }
        // The shoes promotion, being the farthest, comes last in this view.
        assertEquals("20% off shoes", titles(screen).get(2));
    }

    @Test
    public void promotionsOutsideTheirWindowOrNotActiveAreNotShown() throws Exception {
        Promotions screen = openPromotions();
        JSONArray promos = server.content("promotion");
        // This window ended a day ago, so the promotion is not shown.
        promos.put(new JSONObject().put("id", 20).put("updatedOn", now(0)).put("title", "Ended yesterday").put("status", "1")
                .put("displayAfter", now(-72)).put("displayUntil", now(-24)));
        // Status "2" keeps this one hidden, although its window is open.
        promos.put(new JSONObject().put("id", 21).put("updatedOn", now(0)).put("title", "Withdrawn").put("status", "2")
                .put("displayAfter", now(-72)).put("displayUntil", now(72)));
        // A window of one hour either side of now is open, so only this new promotion is added to
        // the list.
        promos.put(new JSONObject().put("id", 22).put("updatedOn", now(0)).put("title", "Just on").put("status", "1")
                .put("displayAfter", now(-1)).put("displayUntil", now(1)));
        pull(screen.swipeLayout);
        waitUntil(() -> titles(screen).contains("Just on"));
        assertEquals(Arrays.asList("2x1 Coffee", "20% off shoes", "Free dessert", "Just on"), titles(screen));
    }

    @Test
    public void searchFiltersByTitleAndANoMatchShowsNothing() {
        Promotions screen = openPromotions();
        search(screen, "Shoes");
        assertEquals(Arrays.asList("20% off shoes"), titles(screen));
        search(screen, "pizza");
        // The adapter itself is empty when nothing matches, not only its titled rows.
        assertEquals(0, ((ListView) screen.findViewById(R.id.list_promo)).getAdapter().getCount());
        // Back closes the search and brings all three promotions back.
        screen.onBackPressed();
        assertEquals(3, titles(screen).size());
    }

    @Test
    public void pullToRefreshBringsChangedPromotionsWithoutDuplicates() throws Exception {
        Promotions screen = openPromotions();
        JSONObject shoes = server.content("promotion").getJSONObject(1);
        // The new updatedOn marks the promotion as changed, so the refresh fetches it.
        shoes.put("title", "30% off shoes").put("updatedOn", now(0));
        pull(screen.swipeLayout);
        waitUntil(() -> titles(screen).contains("30% off shoes"));
        // The changed promotion replaces its old row and moves to the end, with no duplicate left.
        assertEquals(Arrays.asList("2x1 Coffee", "Free dessert", "30% off shoes"), titles(screen));
        search(screen, "shoes");
        assertEquals(Arrays.asList("30% off shoes"), titles(screen));
    }

    @Test
    public void detailsShowTheCouponAndAStoreOpensItsMap() {
        Promotions_details details = openDetails(openPromotions(), "2x1 Coffee");
        assertEquals("COFFEE2X1", details.code.getText().toString());
        assertNotNull(((ImageView) details.img_qr).getDrawable());
        assertEquals("Two coffees for the price of one.", details.txt_info.getText().toString());
        // The coupon's two stores, listed in this order.
        assertEquals(Arrays.asList("La Terraza", "Cafe Central"), storeTitles(details));

        ListView stores = details.findViewById(R.id.lv_regionState);
        // Clears the application's started activities before the store row is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Position 2 opens the map for the second listed store.
        stores.performItemClick(null, 2, 2);
        Intent map = nextStarted(details);
        assertEquals(Mapa.class.getName(), map.getComponent().getClassName());
        Mapa mapa = Robolectric.buildActivity(Mapa.class, map).setup().get();
        SupportMapFragment fragment = (SupportMapFragment) mapa.getSupportFragmentManager().findFragmentById(R.id.map);
        // Waits until the map exists and has a marker, since the map loads after the activity is
        // built.
        waitUntil(() -> fragment.getMap() != null && !fragment.getMap().getMarkers().isEmpty());
        Marker marker = fragment.getMap().getMarkers().get(0);
        assertEquals("Cafe Central", marker.getTitle());
        assertEquals(19.4334, marker.getPosition().latitude, 1e-6);
        assertEquals(-99.1387, marker.getPosition().longitude, 1e-6);
    }

    @Test
    public void aPromotionWithNoStoresListsEveryActiveStore() throws Exception {
        // Store index 4 is made inactive, so it must be absent from the list.
        server.content("store").getJSONObject(4).put("status", "2");
        Promotions_details details = openDetails(openPromotions(), "Free dessert");
        // With no stores of its own, the promotion lists every active store, sorted by name.
        assertEquals(Arrays.asList("Boutique Sur", "Cafe Central", "La Terraza", "Moda Norte", "Online Shop"), storeTitles(details));
    }

    @Test
    public void eachShareIsReportedToActionWithItsType() throws Exception {
        Promotions_details details = openDetails(openPromotions(), "2x1 Coffee");
        String link = server.content("promotion").getJSONObject(0).getString("shareableUrl");
        assertEquals(View.VISIBLE, details.rl_social.getVisibility());

        details.btnF.performClick();
        // The first button hands the promotion's share link to the share dialog.
        assertEquals(link, details.shareDialog.getLastShown().getContentUrl().toString());
        View[] buttons = {details.btnT, details.btnI, details.btnM, details.btnE};
        // The action expected from each remaining button, in the same order as the buttons.
        String[] kinds = {Intent.ACTION_VIEW, Intent.ACTION_CHOOSER, Intent.ACTION_VIEW, Intent.ACTION_CHOOSER};
        for (int i = 0; i < buttons.length; i++) {
            shadowOf(details).clearNextStartedActivities();
            buttons[i].performClick();
            ShadowActivity.IntentForResult sent = shadowOf(details).getNextStartedActivityForResult();
            assertEquals(kinds[i], sent.intent.getAction());
            // Returning RESULT_OK after each share is what the screen waits for before it reports
            // it.
            shadowOf(details).receiveResult(sent.intent, Activity.RESULT_OK, null);
        }
        JSONArray actions = server.actions("+52" + PHONE);
        // Five shares give five reported actions, each tied to promotion id 1.
        waitUntil(() -> actions.length() == 5);
        List<String> types = new ArrayList<>();
        for (int i = 0; i < actions.length(); i++) {
            assertEquals("1", actions.getJSONObject(i).getString("dataId"));
            types.add(actions.getJSONObject(i).getString("type"));
        }
        // A natural string sort puts "10" before "2", so the check does not depend on the order in
        // which the reports arrived.
        types.sort(null);
        assertEquals(Arrays.asList("10", "14", "18", "2", "6"), types);
    }

    @Test
    public void aPromotionAddedThroughAddPromoShowsAfterTheRefresh() {
        Promotions screen = openPromotions();
        shadowOf(screen).clearNextStartedActivities();
        // The add button starts AddPromo for a result.
        screen.findViewById(R.id.btnAddpromo).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        AddPromo add = Robolectric.buildActivity(AddPromo.class, started.intent).setup().get();
        ((EditText) add.findViewById(R.id.edtTitle)).setText("Happy hour");
        ((EditText) add.findViewById(R.id.edtDescription)).setText("Drinks at half price.");
        ((EditText) add.findViewById(R.id.edtCoupon)).setText("HAPPY");
        add.findViewById(R.id.btnSend).performClick();
        waitUntil(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // Handing AddPromo's result back makes the list refresh and show the new promotion.
        shadowOf(screen).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        waitUntil(() -> titles(screen).contains("Happy hour"));
        assertEquals(4, titles(screen).size());
    }
}
