/*
 * Drives the events screen against the test server. Each test edits the server's event or category
 * JSON, signs in, opens home and taps the events tile, then reads the list through its adapter.
 * The static helpers are shared: rows and names turn the adapter into values a test can check, tap
 * returns the detail intent that a row click starts, and text reads a field only while it is
 * visible. openEvents waits for the first sync, so every edit to server content comes before it,
 * except where a test checks a refresh.
 */
package com.cynoro.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.business.Comercios.ListCategoria;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

public class EventsTest extends ServerTestBase {

    /** Signs Ana in and opens home; returns it once its sync has stored events, stores and categories. */
    static MainKure home(ServerTestBase test) {
        // Builds the activity from the sign-in intent, then waits until the three local tables
        // hold exactly as many rows as the server serves for categories, stores and events, so
        // callers never read a half-finished sync.
        MainKure main = Robolectric.buildActivity(MainKure.class, test.signIn("5511110001")).setup().get();
        waitUntil(() -> count("TablaDatosCategory") == test.server.content("category").length()
                && count("TablaDatosStores") == test.server.content("store").length()
                && count("TablaDatosCalendario") == test.server.content("event").length());
        // Forgets the activities started during setup, so the next started activity a caller reads
        // is the one its own click caused.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** Gives the device a last known position (the GPS provider's). */
    static void deviceAt(double lat, double lng) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The fix is set on the shadow LocationManager and carries the current time, so later
        // last-known-location queries for the GPS provider in this test get this position.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
    }

    static List<ListCategoria> rows(ListView list) {
        List<ListCategoria> rows = new ArrayList<ListCategoria>();
        ListAdapter adapter = list.getAdapter();
        // The adapter check sits in the loop condition, so a list that has no adapter yet gives an
        // empty list instead of failing. Each item is cast to ListCategoria.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add((ListCategoria) adapter.getItem(i));
        }
        return rows;
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (ListCategoria row : rows(list)) {
            names.add(row.getName());
        }
        return names;
    }

    /** Opens the events from home's tile; returns the screen once it has listed them. */
    Calendario openEvents() {
        MainKure main = home(this);
        // Clicks the events tile and takes the intent it started. The assertion fails at once if
        // the tile opened another screen.
        main.findViewById(R.id.RL_Events).performClick();
        Intent events = nextStarted(main);
        assertEquals(Calendario.class.getName(), events.getComponent().getClassName());
        Calendario cal = Robolectric.buildActivity(Calendario.class, events).setup().get();
        // Waits until the list has an adapter. Before that, rows and names would see an empty
        // list.
        waitUntil(() -> list(cal).getAdapter() != null);
        return cal;
    }

    static ListView list(Calendario cal) {
        return (ListView) cal.findViewById(R.id.listCategoria);
    }

    static Intent tap(Calendario cal, int position) {
        // Clearing first makes sure the intent read back comes from this tap and not from an
        // earlier one. The assertion fails if the row opened anything but the detail screen.
        shadowOf(cal).clearNextStartedActivities();
        list(cal).performItemClick(null, position, 0);
        Intent detail = shadowOf(cal).getNextStartedActivity();
        assertEquals(Stores_Events_blank.class.getName(), detail.getComponent().getClassName());
        return detail;
    }

    static String text(android.app.Activity a, int id) {
        TextView v = (TextView) a.findViewById(id);
        // Returns null for a view that is not visible, so assertNotNull on the result also checks
        // that the field is shown.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    @Test
    public void eventsByDateCategoryAndLatestOpenTheirDetail() throws Exception {
        // Jazz Night began yesterday and ends tonight (UTC): it is listed on its last day too
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // Both dates are computed from today's UTC date, so the event stays current whenever the
        // test runs. The strings carry no zone suffix.
        server.content("event").getJSONObject(0).put("startsOn", today.minusDays(1) + "T20:00:00").put("endsOn", today + "T23:59:59");
        Calendario cal = openEvents();
        assertEquals(List.of("Jazz Night", "Cooking Workshop", "Rock Festival", "Art and Music Fair"), names(list(cal)));
        PromotionsTest.assertReusedRowKeepsItsImage(list(cal), R.id.imageEvent);

        cal.findViewById(R.id.btnCategory).performClick();
        List<ListCategoria> byCategory = rows(list(cal));
        // The by-category view gives five rows for four events. Art and Music Fair is listed under
        // Concerts, in rows 0 to 2, and again under Workshops, in rows 3 and 4.
        assertEquals(List.of("Jazz Night", "Rock Festival", "Art and Music Fair", "Cooking Workshop", "Art and Music Fair"), names(list(cal)));
        assertEquals("Concerts", byCategory.get(0).getCategoryName());
        // isOrderByCategory is true on the first row of each group, rows 0 and 3 here. It is false
        // on a later row of a group, as row 4 shows.
        assertTrue(byCategory.get(0).isOrderByCategory());
        assertEquals("Workshops", byCategory.get(3).getCategoryName());
        assertTrue(byCategory.get(3).isOrderByCategory());
        assertFalse(byCategory.get(4).isOrderByCategory());

        cal.findViewById(R.id.btnLatest).performClick();
        // Latest goes back to four rows, the reverse of the default order, so the duplicate from
        // the by-category view does not carry over.
        assertEquals(List.of("Art and Music Fair", "Rock Festival", "Cooking Workshop", "Jazz Night"), names(list(cal)));
        PromotionsTest.assertReusedRowKeepsItsImage(list(cal), R.id.imageEvent);

        // Position 3 of the latest view is Jazz Night, so the detail checked below belongs to the
        // event edited at the top.
        Intent detail = tap(cal, 3);
        assertEquals("events", detail.getStringExtra("activity"));
        Stores_Events_blank screen = Robolectric.buildActivity(Stores_Events_blank.class, detail).setup().get();
        assertEquals("Jazz Night", text(screen, R.id.txtName));
        String date = text(screen, R.id.txtDate);
        // The shown date must contain both the start and the end string that the list passed as
        // extras. The shown text is the failure message.
        assertTrue(date, date.contains(detail.getStringExtra("start_date")) && date.contains(detail.getStringExtra("end_date")));
        assertNotNull(text(screen, R.id.txtDescription));
        assertEquals("Av. Reforma 100, Mexico City, CDMX, 06600, MX\nMain square", text(screen, R.id.txtAddress));
        assertEquals("5550001001", text(screen, R.id.txtPhone));
        assertEquals("events@retailer.example", text(screen, R.id.txtEmail));
        // The detail image is waited for until the view holds a decoded BitmapDrawable.
        waitUntil(() -> ((ImageView) screen.findViewById(R.id.img_detail)).getDrawable() instanceof BitmapDrawable);

        screen.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The share click starts a chooser. The share intent sits in its EXTRA_INTENT, and its
        // text must end with the share path of event id 1.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/share/event/1"));

        screen.findViewById(R.id.btnMap).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(Mapa.class.getName(), map.getComponent().getClassName());
        // The coordinates travel as strings in the extras lat and long.
        assertEquals("19.427", map.getStringExtra("lat"));
        assertEquals("-99.1677", map.getStringExtra("long"));
        assertEquals("Jazz Night", map.getStringExtra("title"));
    }

    @Test
    public void anEmptyStoredEventImageIsFetchedAgain() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // bytes that are no image decode to null, as on a device
        Calendario cal = openEvents();
        // Lets the first downloads finish, so they cannot rewrite the files after the test empties
        // them.
        waitForTasks();
        File cooking = PromotionsTest.storedImage("event_3.png"), fair = PromotionsTest.storedImage("event_4.png");
        // Truncating the cached images of Cooking Workshop and Art and Music Fair to zero bytes
        // leaves files that exist but decode to null.
        new FileOutputStream(cooking).close();
        new FileOutputStream(fair).close();
        // Binding position 1 of the default order (Cooking Workshop) and position 0 of latest (Art
        // and Music Fair) makes the adapter meet each empty file. After the background tasks, both
        // files must hold data again.
        list(cal).getAdapter().getView(1, null, list(cal));
        cal.findViewById(R.id.btnLatest).performClick();
        list(cal).getAdapter().getView(0, null, list(cal));
        waitForTasks();
        assertTrue(cooking.length() > 0);
        assertTrue(fair.length() > 0);
    }

    @Test
    public void pullToRefreshFetchesEventsAndCategoriesAgain() throws Exception {
        Calendario cal = openEvents();
        JSONObject jazz = server.content("event").getJSONObject(0);
        // The updatedOn far in the future makes the edited event newer than its stored copy. Its
        // category becomes 43, which is added to the category feed below.
        jazz.put("name", "Jazz Night Live").put("updatedOn", "2030-01-01T00:00:00").put("categoryIds", new org.json.JSONArray("[43]"));
        server.content("category").put(new JSONObject().put("id", 43).put("updatedOn", "2030-01-01T00:00:00")
                .put("name", "Festivals").put("type", 2).put("status", "1"));

        pull((SwipeRefreshLayout) cal.findViewById(R.id.swipe_container));
        waitUntil(() -> names(list(cal)).contains("Jazz Night Live"));
        // The count stays at four after the rename appears, so the refresh replaced the row
        // instead of adding one.
        assertEquals(4, names(list(cal)).size());

        cal.findViewById(R.id.btnCategory).performClick();
        List<ListCategoria> byCategory = rows(list(cal));
        // category 43 is not category 3 or 4
        assertEquals(List.of("Rock Festival", "Art and Music Fair", "Cooking Workshop", "Art and Music Fair", "Jazz Night Live"), names(list(cal)));
        // Jazz Night Live, now only in Festivals, closes the by-category list as that group's only
        // row.
        assertEquals("Festivals", byCategory.get(byCategory.size() - 1).getCategoryName());
        assertEquals("Jazz Night Live", byCategory.get(byCategory.size() - 1).getName());
    }

    @Test
    public void aViewWithNoEventsKeepsNoRowOfTheViewBefore() throws Exception {
        for (int i = 0; i < server.content("event").length(); i++) {
            // Every event loses its categories before the first sync.
            server.content("event").getJSONObject(i).put("categoryIds", new org.json.JSONArray());
        }
        Calendario cal = openEvents();
        cal.findViewById(R.id.btnCategory).performClick();
        // With no event in any category, the by-category view must be empty and must not keep the
        // default view's rows.
        assertTrue(rows(list(cal)).isEmpty());
    }

    @Test
    public void anEventWhoseCoordinatesDoNotParseHasNoDistanceInEachView() throws Exception {
        // A JSON null latitude on the first event's address.
        server.content("event").getJSONObject(0).getJSONObject("address").put("latitude", JSONObject.NULL);
        deviceAt(19.29, -99.66);
        Calendario cal = openEvents();
        cal.findViewById(R.id.btnCategory).performClick();
        cal.findViewById(R.id.btnLatest).performClick();
        // After the by-category view and then latest, Jazz Night's distance is exactly 0.0,
        // checked with a delta of 0.
        assertEquals(0.0, rows(list(cal)).get(names(list(cal)).indexOf("Jazz Night")).getMiles(), 0);
    }

    @Test
    public void latestOrdersByDistanceFromTheDeviceAndTapsOpenTheRowShown() {
        deviceAt(19.29, -99.66);
        Calendario cal = openEvents();
        cal.findViewById(R.id.btnLatest).performClick();
        List<ListCategoria> latest = rows(list(cal));
        // With the device at this position, Cooking Workshop comes first and Art and Music Fair
        // last.
        assertEquals("Cooking Workshop", latest.get(0).getName());
        assertEquals("Art and Music Fair", latest.get(3).getName());
        // Miles that never decrease from one row to the next prove the sort. A distance above zero
        // on row 1 shows that distances are really computed.
        for (int i = 1; i < latest.size(); i++) {
            assertTrue(latest.get(i - 1).getMiles() <= latest.get(i).getMiles());
        }
        assertTrue(latest.get(1).getMiles() > 0);

        for (int i = 0; i < latest.size(); i++) {
            // Each tapped row must send its own name, schedule and start hour as data2, end and
            // data21. This ties taps to the sorted rows shown.
            Intent detail = tap(cal, i);
            assertEquals(latest.get(i).getName(), detail.getStringExtra("data2"));
            assertEquals(latest.get(i).getSchedule(), detail.getStringExtra("end"));
            assertEquals(latest.get(i).getHoraInit(), detail.getStringExtra("data21"));
        }
    }

    @Test
    public void theMapShowsTheLocationWithItsMarkerAndOffersNavigation() {
        // Row 0 of the default list is Jazz Night.
        Intent detail = tap(openEvents(), 0);
        Stores_Events_blank screen = Robolectric.buildActivity(Stores_Events_blank.class, detail).setup().get();
        screen.findViewById(R.id.btnMap).performClick();
        Mapa mapa = Robolectric.buildActivity(Mapa.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        GoogleMap map = ((SupportMapFragment) mapa.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // Waits until the map holds at least one marker.
        waitUntil(() -> !map.getMarkers().isEmpty());
        Marker marker = map.getMarkers().get(0);
        assertEquals("Jazz Night", marker.getTitle());
        assertEquals(19.427, marker.getPosition().latitude, 1e-9);
        assertEquals(-99.1677, marker.getPosition().longitude, 1e-9);
        assertEquals(19.427, map.getCameraPosition().target.latitude, 1e-9);

        ComponentName navigator = new ComponentName("com.google.android.apps.maps", "Navigation");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("google.navigation");
        // Registers an activity with an ACTION_VIEW filter for the google.navigation scheme, so
        // the package manager has a handler for a navigation intent.
        shadowOf(mapa.getPackageManager()).addActivityIfNotPresent(navigator);
        shadowOf(mapa.getPackageManager()).addIntentFilterForActivity(navigator, geo);

        assertTrue(map.clickMarker(marker));
        AlertDialog choices = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // In the marker's dialog, positive is walking, negative is car and neutral is bicycle.
        assertEquals(mapa.getString(R.string.Walk), choices.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(mapa.getString(R.string.Car), choices.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(mapa.getString(R.string.Bicycle), choices.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // Picks car. After the main looper idles, the started intent carries the marker's
        // coordinates as q and mode=d.
        choices.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent drive = shadowOf(mapa).getNextStartedActivity();
        assertEquals("google.navigation:q=19.427,-99.1677&mode=d", drive.getData().toString());
    }
}
