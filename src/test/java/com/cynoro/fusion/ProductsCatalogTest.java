/*
 * Tests the rewards catalog that home's new-product tile opens, and the details screen of one
 * reward, against the server's "product" content. openCatalog reuses PromotionsTest's sign-in and
 * home helpers and waits until the list is shown; names reads product names off the list's
 * adapter, and openDetails clicks a row found by that name and builds the details screen it
 * starts. text returns an empty string for a hidden field, so the tests compare hidden and empty
 * fields alike. Tests that change the catalog edit the server content and then pull to refresh.
 */
package com.cynoro.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cynoro.libraries.fusion.contenido_products;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProductsCatalogTest extends ServerTestBase {

    Products_catalog openCatalog() {
        Intent catalog = PromotionsTest.fromHome(signIn(PromotionsTest.PHONE), R.id.RLnew_product);
        assertEquals(Products_catalog.class.getName(), catalog.getComponent().getClassName());
        Products_catalog screen = Robolectric.buildActivity(Products_catalog.class, catalog).setup().get();
        // The refresh having ended and the grid being set mark the catalog as loaded.
        waitUntil(() -> !screen.swipeLayout.isRefreshing() && screen.grid_Productos != null);
        return screen;
    }

    static List<String> names(Products_catalog screen) {
        List<String> out = new ArrayList<>();
        ListAdapter a = ((ListView) screen.findViewById(R.id.Grid_Products)).getAdapter();
        // A missing adapter gives an empty list, so the no-match search check counts zero names.
        for (int i = 0; a != null && i < a.getCount(); i++) out.add(((contenido_products) a.getItem(i)).getProductName());
        return out;
    }

    static Product_Details openDetails(Products_catalog screen, String name) {
        int pos = names(screen).indexOf(name);
        // Clears earlier starts, so the intent read next is the one the row click starts.
        shadowOf(screen).clearNextStartedActivities();
        ((ListView) screen.findViewById(R.id.Grid_Products)).performItemClick(null, pos, pos);
        Intent started = nextStarted(screen);
        assertEquals(Product_Details.class.getName(), started.getComponent().getClassName());
        Product_Details details = Robolectric.buildActivity(Product_Details.class, started).setup().get();
        // The progress bar turning GONE marks the details as loaded.
        waitUntil(() -> details.barra.getVisibility() == View.GONE);
        return details;
    }

    static String text(Product_Details details, int id) {
        TextView view = details.findViewById(id);
        // Hidden views count as empty, so a test sees only what the user would see.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void homeOpensTheFeaturedRewardsAndOneOpensItsDetails() throws Exception {
        Products_catalog screen = openCatalog();
        // The two featured rewards, in the order the catalog lists them.
        assertEquals(Arrays.asList("Movie tickets", "Dinner for two"), names(screen));
        // Reuses the shared check that a row view bound again to an earlier item keeps that item's
        // image.
        PromotionsTest.assertReusedRowKeepsItsImage(screen.findViewById(R.id.Grid_Products), R.id.imagePromo);

        Product_Details details = openDetails(screen, "Dinner for two");
        assertEquals("Dinner for two", text(details, R.id.txtName));
        assertEquals("1200 points", text(details, R.id.txtPrice));
        assertEquals("Three courses at La Terraza.", text(details, R.id.txtDescription));
        assertEquals("Booking needed.", text(details, R.id.txtMoreInfo));
        assertEquals("Points: 1200", text(details, R.id.txtPoints));
        // The product image has been downloaded and set.
        assertNotNull(((ImageView) details.findViewById(R.id.img_product)).getDrawable());

        details.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Server content index 1 is the dinner reward, whose share link the text must end with.
        String link = server.content("product").getJSONObject(1).getString("shareableUrl");
        assertEquals("Dinner for two - " + link, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anImageLinkToAPageShowsTheIconAndAnEmptyStoredImageIsFetchedAgain() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // bytes that are no image decode to null, as on a device
        JSONObject movie = server.content("product").getJSONObject(0);
        // Pointing the image link at a share page makes its download return bytes that are not an
        // image.
        movie.put("imageUrl", movie.getString("imageUrl").replace("/img/", "/share/"));
        // Row 0 holds the page link and row 1 the image whose stored file gets emptied.
        PromotionsTest.assertBrokenImagesRecover(openCatalog().findViewById(R.id.Grid_Products), R.id.progress_promo, 0, "product_1.png", 1, "product_2.png");
    }

    @Test
    public void searchFiltersByNameAndANoMatchShowsNothing() {
        Products_catalog screen = openCatalog();
        PromotionsTest.search(screen, "Dinner");
        assertEquals(Arrays.asList("Dinner for two"), names(screen));
        // A search word that no name contains leaves the list empty.
        PromotionsTest.search(screen, "bicycle");
        assertEquals(0, names(screen).size());
    }

    @Test
    public void pullToRefreshBringsChangedRewardsAndKeepsTheFeaturedOnes() throws Exception {
        Products_catalog screen = openCatalog();
        JSONObject movie = server.content("product").getJSONObject(0);
        // The new updatedOn marks the reward as changed, so the refresh fetches it.
        movie.put("title", "Movie night").put("redeemPoints", 400).put("updatedOn", PromotionsTest.now(0));
        pull(screen.swipeLayout);
        waitUntil(() -> names(screen).contains("Movie night"));
        // The changed reward now comes after the other one, and no old copy remains.
        assertEquals(Arrays.asList("Dinner for two", "Movie night"), names(screen));

        PromotionsTest.search(screen, "movie");
        assertEquals(Arrays.asList("Movie night"), names(screen));
        Product_Details details = openDetails(screen, "Movie night");
        // The details show the new points value fetched by the refresh.
        assertEquals(details.getString(R.string.pd_points) + "400", text(details, R.id.txtPoints));
        assertTrue(text(details, R.id.txtPrice).endsWith("points"));
    }
}
