/*
 * Exercises the store screens fed by the server's category and store content. Home's stores tile
 * opens category_store, a category opens Store_list, and a tapped row opens Stores_Events_blank
 * with the row's fields as extras; the wallet's locations link opens the business package's
 * Store_list of all stores. Helpers share EventsTest's home and text and read rows through the
 * grid's adapter, whose items are ListCategoria. Tests edit server.content before a screen loads
 * so that its sync picks up the changes, such as a status, a null latitude or an image link.
 */
package com.cynoro.fusion;

import static com.cynoro.fusion.EventsTest.home;
import static com.cynoro.fusion.EventsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.business.Comercios.ListCategoria;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StoresTest extends ServerTestBase {

    /** Opens the store categories from home's tile. */
    category_store openCategories() {
        // EventsTest.home gives the home screen this test starts from.
        MainKure main = home(this);
        main.findViewById(R.id.RL_Stores).performClick();
        Intent categories = nextStarted(main);
        assertEquals(category_store.class.getName(), categories.getComponent().getClassName());
        return Robolectric.buildActivity(category_store.class, categories).setup().get();
    }

    /** Taps the category with that name and returns its store list once it shows. */
    static Store_list openCategory(category_store categories, String name) {
        ListView list = (ListView) categories.findViewById(R.id.listCategories);
        int position = 0;
        // Searches the screen's own categories list for the name and uses its index as the list
        // position. A name that is not there runs past the end and throws from get.
        while (!name.equals(categories.categories.get(position).getName())) {
            position++;
        }
        list.performItemClick(null, position, 0);
        // The tap starts Store_list directly, so the intent is read at once, without waiting.
        Intent stores = shadowOf(categories).getNextStartedActivity();
        assertEquals(Store_list.class.getName(), stores.getComponent().getClassName());
        Store_list screen = Robolectric.buildActivity(Store_list.class, stores).setup().get();
        // The stores load in the background, so rows can be read only once the grid has an
        // adapter.
        waitUntil(() -> grid(screen).getAdapter() != null);
        return screen;
    }

    static AbsListView grid(android.app.Activity screen) {
        // Both Store_list screens put their rows in the view listCategoria.
        return (AbsListView) screen.findViewById(R.id.listCategoria);
    }

    static List<ListCategoria> rows(AbsListView list) {
        List<ListCategoria> rows = new ArrayList<ListCategoria>();
        // Items come from the adapter, so they reflect any search filter that is in effect.
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add((ListCategoria) adapter.getItem(i));
        }
        return rows;
    }

    static List<String> names(AbsListView list) {
        List<String> names = new ArrayList<String>();
        for (ListCategoria row : rows(list)) {
            names.add(row.getName());
        }
        return names;
    }

    static Intent tap(android.app.Activity screen, String name) {
        // Earlier started activities are cleared so that the intent read next comes from this tap.
        shadowOf(screen).clearNextStartedActivities();
        grid(screen).performItemClick(null, names(grid(screen)).indexOf(name), 0);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Stores_Events_blank.class.getName(), detail.getComponent().getClassName());
        // Every store detail is opened with "stores" as the activity extra.
        assertEquals("stores", detail.getStringExtra("activity"));
        return detail;
    }

    /** Opens the search bar from the toolbar's search item and types the text. */
    static void search(Store_list screen, String text) {
        ((Toolbar) screen.findViewById(R.id.toolbar2)).getMenu().performIdentifierAction(R.id.action_search, 0);
        MaterialSearchView bar = (MaterialSearchView) screen.findViewById(R.id.search_view);
        assertTrue(bar.isSearchOpen());
        ((EditText) bar.getChildAt(0)).setText(text);
    }

    @Test
    public void aCategoryListsItsStoresSearchableByNameEachOpeningItsDetail() {
        category_store categories = openCategories();
        // Exactly two categories are listed, in this order.
        assertEquals(2, categories.categories.size());
        assertEquals("Fashion", categories.categories.get(0).getName());
        assertEquals("Restaurants", categories.categories.get(1).getName());

        Store_list stores = openCategory(categories, "Restaurants");
        assertEquals("RESTAURANTS", ((TextView) stores.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(List.of("Bistro Moda", "Cafe Central", "La Terraza"), names(grid(stores)));

        search(stores, "Cafe");
        assertEquals(List.of("Cafe Central"), names(grid(stores)));
        assertEquals("Mon-Sat 07:00-21:00", tap(stores, "Cafe Central").getStringExtra("scheduleNotes"));
        ((MaterialSearchView) stores.findViewById(R.id.search_view)).closeSearch();
        assertEquals(3, names(grid(stores)).size());

        Intent detail = tap(stores, "Cafe Central");
        assertEquals("1", detail.getStringExtra("categoryIds"));
        Stores_Events_blank screen = Robolectric.buildActivity(Stores_Events_blank.class, detail).setup().get();
        assertEquals("Cafe Central", text(screen, R.id.txtName));
        assertEquals("Mon-Sat 07:00-21:00", text(screen, R.id.txtDate));
        assertEquals("Madero 5, Mexico City, CDMX, MX", text(screen, R.id.txtAddress));
        screen.findViewById(R.id.btnShare).performClick();
        // Share starts a chooser, and the text to share is in the intent it wraps under
        // EXTRA_INTENT.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/share/store/2"));
        screen.findViewById(R.id.btnMap).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        // The map screen receives the coordinates as strings.
        assertEquals("19.4334", map.getStringExtra("lat"));
        assertEquals("-99.1387", map.getStringExtra("long"));
    }

    @Test
    public void theWalletsLocationsListAllActiveStoresEachOpeningItsDetail() throws Exception {
        // The store at index 2 gets status "2" and so is missing from the five names listed below.
        server.content("store").getJSONObject(2).put("status", "2");
        // The store at index 4 gets an image link on the server that answers with no image, so no
        // file is cached for it at the end.
        server.content("store").getJSONObject(4).put("imageUrl", server.url() + "store_5.png");
        server.content("store").getJSONObject(0).getJSONObject("address").put("latitude", JSONObject.NULL);
        EventsTest.deviceAt(19.43, -99.20);   // La Terraza's coordinates do not parse: no distance, no crash
        MainKure main = home(this);
        main.findViewById(R.id.RL_my_activities).performClick();
        Wallet wallet = Robolectric.buildActivity(Wallet.class, nextStarted(main)).setup().get();
        // As on a device, bytes that are no image decode to null: Boutique Sur's cached file is
        // empty, and Bistro Moda's image link answers with no image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File imgs = new File(Environment.getExternalStorageDirectory() + "/Fusion/imgs");
        // An empty cached file is put in place beforehand. After the tasks run it has content, so
        // an empty file is downloaded again.
        new File(imgs, "store_4.png").createNewFile();
        wallet.findViewById(R.id.txtLocations).performClick();
        Intent locations = nextStarted(wallet);
        assertEquals(com.example.business.Store_list.class.getName(), locations.getComponent().getClassName());
        com.example.business.Store_list all = Robolectric.buildActivity(com.example.business.Store_list.class, locations).setup().get();
        waitUntil(() -> grid(all).getAdapter() != null);
        assertEquals(List.of("Bistro Moda", "Boutique Sur", "Cafe Central", "La Terraza", "Online Shop"), names(grid(all)));
        waitForTasks();
        assertTrue(new File(imgs, "store_4.png").length() > 0);
        assertFalse(new File(imgs, "store_5.png").exists());

        // A row turned from La Terraza to Boutique Sur (no hours) before La Terraza's image loads
        // keeps Boutique Sur's image; turned back, it shows La Terraza's hours again.
        ListAdapter adapter = (ListAdapter) grid(all).getAdapter();
        // A row view is built for position 3, then reused for position 1, which has no hours,
        // before position 3's image has loaded.
        View row = adapter.getView(3, null, grid(all));
        ImageView image = (ImageView) adapter.getView(1, row, grid(all)).findViewById(R.id.image);
        Drawable shown = image.getDrawable();
        waitForTasks();
        // The same drawable stays after all tasks end, so the image that loads late for position 3
        // does not replace position 1's image in the reused row.
        assertSame(shown, image.getDrawable());
        adapter.getView(3, row, grid(all));
        // Reusing the row for position 3 again makes the hours view visible, after position 1 had
        // hidden it.
        assertEquals(View.VISIBLE, row.findViewById(R.id.txtAddress2).getVisibility());

        Intent detail = tap(all, "La Terraza");
        assertTrue(detail.getStringExtra("shareable").endsWith("/share/store/1"));
        Stores_Events_blank screen = Robolectric.buildActivity(Stores_Events_blank.class, detail).setup().get();
        assertEquals("La Terraza", text(screen, R.id.txtName));
        assertEquals("Mon-Sun 13:00-23:00", text(screen, R.id.txtDate));
        assertEquals("Av. Reforma 120, Mexico City, CDMX, 06600, MX", text(screen, R.id.txtAddress));
        assertEquals("5550002001", text(screen, R.id.txtPhone));
    }

    @Test
    public void anEmptyCategoryAndASearchWithNoMatchListNothing() throws Exception {
        // Adds a sixth category, of type 1 and status "1", that has no stores.
        server.content("category").put(new JSONObject().put("id", 6).put("updatedOn", "2024-01-01T00:00:00")
                .put("name", "Bakeries").put("type", 1).put("status", "1"));
        category_store categories = openCategories();
        Store_list bakeries = openCategory(categories, "Bakeries");
        assertEquals(0, names(grid(bakeries)).size());

        Store_list fashion = openCategory(categories, "Fashion");
        assertEquals(4, names(grid(fashion)).size());
        search(fashion, "pizza");
        // A search that matches no name leaves an empty grid rather than the full list.
        assertEquals(0, names(grid(fashion)).size());
    }

    @Test
    public void storesShowTheirDistanceFromTheDeviceAndOneWithoutCoordinatesNone() throws Exception {
        // The store at index 2 loses its latitude, so its row shows 0.0 miles, just as a store
        // without an address does.
        server.content("store").getJSONObject(2).getJSONObject("address").put("latitude", JSONObject.NULL);
        EventsTest.deviceAt(19.43, -99.20);
        Store_list fashion = openCategory(openCategories(), "Fashion");
        List<ListCategoria> rows = rows(grid(fashion));
        assertEquals(List.of("Bistro Moda", "Boutique Sur", "Moda Norte", "Online Shop"), names(grid(fashion)));
        // With the device position set by EventsTest.deviceAt, the first row is over 200 miles
        // away and the second less than 10.
        assertTrue(rows.get(0).getMiles() > 200);
        assertTrue(rows.get(1).getMiles() > 0 && rows.get(1).getMiles() < 10);
        assertEquals(0.0, rows.get(2).getMiles(), 0);
        assertEquals(0.0, rows.get(3).getMiles(), 0);
        View online = grid(fashion).getAdapter().getView(3, null, grid(fashion));
        // A row at 0 miles shows the formore text instead of a distance.
        assertEquals(fashion.getString(R.string.formore), ((TextView) online.findViewById(R.id.txtMillas)).getText().toString());

        Stores_Events_blank screen = Robolectric.buildActivity(Stores_Events_blank.class, tap(fashion, "Online Shop")).setup().get();
        assertEquals("5550002006", text(screen, R.id.txtPhone));
        // For this store, EventsTest.text gives null for the map button.
        assertNull(text(screen, R.id.btnMap));

        // The store at index 5 gets a newer updatedOn and loses its address. After the pull and
        // its sync, the list still has the same four names in the same order.
        server.content("store").getJSONObject(5).put("updatedOn", PromotionsTest.now(0)).remove("address");
        pull(fashion.swipeLayout);
        waitForTasks();
        assertEquals(List.of("Bistro Moda", "Boutique Sur", "Moda Norte", "Online Shop"), names(grid(fashion)));
    }
}
