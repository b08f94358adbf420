/*
 * Tests Perfil, opened for a result from home's edit image, in both of its tabs. openProfile keeps
 * home and the start request in fields, so a test can hand Perfil's result back to home or build
 * Perfil again from the same intent. account() reads the server's copy of the account to check
 * what a save sent, and stored reads the local database. openSettings switches to the settings tab
 * and waits until the region list has laid out its rows and the saved preferences have arrived;
 * the phone-sized qualifier gives the list room to lay those rows out.
 */
package com.cynoro.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Perfil from home's profile tile: the profile tab (Fragment_account) and the settings tab (OtherConfigs).
 * A phone-sized screen: OtherConfigs reads the region rows and the footer as the list's laid-out children.
 */
@Config(qualifiers = "w411dp-h891dp")
public class ProfileTest extends ServerTestBase {
    /**
     * Local digits of the signed-in member; account() prefixes them with "+52".
     */
    static final String PHONE = "5511110001";

    /**
     * Set by openProfile; tests pass results back to this home.
     */
    MainKure home;
    /**
     * The intent and request code home used, kept for receiveResult and for rebuilding Perfil.
     */
    ShadowActivity.IntentForResult request;

    /** Signs Ana in, opens home, lets its sync end, taps the profile tile and opens the Perfil it asked for. */
    Perfil openProfile() {
        // SignUpTest.openHome builds home and waits for it to show this first name.
        home = SignUpTest.openHome(signIn(PHONE), "Ana");
        // The swipe refresh ending marks home's sync as over.
        waitUntil(() -> !((SwipeRefreshLayout) home.findViewById(R.id.swipe_container)).isRefreshing());
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.imageEdit).performClick();
        request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Perfil.class.getName(), request.intent.getComponent().getClassName());
        // Perfil is started for a result with request code 15.
        assertEquals(15, request.requestCode);
        return Robolectric.buildActivity(Perfil.class, request.intent).setup().get();
    }

    JSONObject account() {
        return server.account("+52" + PHONE);
    }

    /** Opens the settings tab and waits until the three regions and the account's preferences are shown. */
    static ListView openSettings(Perfil perfil) {
        // btnLatest switches Perfil to the settings tab.
        perfil.findViewById(R.id.btnLatest).performClick();
        // Four laid-out children are the three regions and the footer; SwPoints being checked
        // shows that the account's preferences have been applied.
        waitUntil(() -> perfil.findViewById(R.id.listRegions) != null
                && ((ListView) perfil.findViewById(R.id.listRegions)).getChildCount() == 4
                && ((Switch) perfil.findViewById(R.id.SwPoints)).isChecked());
        return perfil.findViewById(R.id.listRegions);
    }

    static Switch region(ListView list, int i) {
        // Each row is a RelativeLayout whose first child is the Switch; the index counts laid-out
        // children, not adapter positions, which the scrolled test depends on.
        return (Switch) ((RelativeLayout) list.getChildAt(i)).getChildAt(0);
    }

    @Test
    public void editedNamesAndPhotoAreSavedAndHomeShowsTheNewName() throws Exception {
        Perfil perfil = openProfile();
        EditText first = perfil.findViewById(R.id.edtfirst);
        assertEquals("Ana", first.getText().toString());
        assertEquals("Lopez", ((EditText) perfil.findViewById(R.id.edtlast)).getText().toString());
        assertEquals("ana.lopez@mail.example", ((EditText) perfil.findViewById(R.id.edtmail)).getText().toString());
        // Kept so the test can show that saving a cropped photo uploads a new image link.
        String oldPhoto = account().getString("imageUrl");

        perfil.findViewById(R.id.imageAccount).performClick();
        // Completes picking and cropping the photo through SignUpTest's helper.
        SignUpTest.cropPhoto(perfil);
        first.setText("Anita");
        perfil.findViewById(R.id.img_save).performClick();
        waitUntil(perfil::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(perfil).getResultCode());
        assertEquals("Anita", account().getString("firstName"));
        assertNotEquals(oldPhoto, account().getString("imageUrl"));
        // Row ID=1 of the local user table must hold the same image link and name the server now
        // has.
        assertEquals(account().getString("imageUrl"), stored("SELECT ImageUrl FROM TablaDatosUser WHERE ID=1"));
        assertEquals("Anita", stored("SELECT FirstName FROM TablaDatosUser WHERE ID=1"));
        // Forwards Perfil's result to home, which then reloads and shows the new name.
        shadowOf(home).receiveResult(request.intent, shadowOf(perfil).getResultCode(), shadowOf(perfil).getResultIntent());
        waitUntil(() -> "Anita".equals(home.firstname));
    }

    @Test
    public void backOnTheProfileTabSavesTheFormAndCloses() throws Exception {
        Perfil perfil = openProfile();
        String photo = account().getString("imageUrl");
        ((EditText) perfil.findViewById(R.id.edtmail)).setText("ana@new.example");
        // Back on the profile tab saves the form before closing; no new photo was picked, so the
        // image link stays the same.
        perfil.onBackPressed();
        waitUntil(perfil::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(perfil).getResultCode());
        assertEquals("ana@new.example", account().getString("email"));
        assertEquals(photo, account().getString("imageUrl"));
    }

    @Test
    public void saveRefusesAnEmptyField() throws Exception {
        Perfil perfil = openProfile();
        ((EditText) perfil.findViewById(R.id.edtlast)).setText("");
        // An emptied last name stops the save with a toast, Perfil stays open and the server keeps
        // the old value.
        perfil.findViewById(R.id.img_save).performClick();

        assertEquals(perfil.getString(R.string.Donot_empty_fields), ShadowToast.getTextOfLatestToast());
        assertFalse(perfil.isFinishing());
        assertEquals("Lopez", account().getString("lastName"));
    }

    @Test
    public void regionsAndNotificationsAreSavedAndShownAgain() throws Exception {
        Perfil perfil = openProfile();
        ListView list = openSettings(perfil);
        Switch all = perfil.findViewById(R.id.switchAllRegions);
        // While the all-regions switch is on, the single region switches are disabled.
        assertTrue(all.isChecked());
        assertEquals("Guadalajara", region(list, 1).getText().toString());
        assertFalse(region(list, 0).isEnabled());

        // Turning all regions off enables the single switches; then only the region in row 1 is
        // chosen, which the server saves as id 2.
        all.performClick();
        assertTrue(region(list, 0).isEnabled());
        region(list, 1).performClick();
        // Events notifications are turned off while points notifications stay on.
        perfil.findViewById(R.id.SwEvents).performClick();
        perfil.findViewById(R.id.img_save).performClick();
        waitUntil(() -> perfil.getString(R.string.Preferences_Updated).equals(ShadowToast.getTextOfLatestToast()));

        JSONObject prefs = account().getJSONObject("prefs");
        assertEquals("[2]", prefs.get("regionIds").toString());
        assertFalse(prefs.getBoolean("notifyEvents"));
        assertTrue(prefs.getBoolean("notifyPoints"));

        // A new Perfil from the same intent shows that the saved choices are loaded back from the
        // account.
        Perfil again = Robolectric.buildActivity(Perfil.class, request.intent).setup().get();
        ListView shown = openSettings(again);
        assertTrue(region(shown, 1).isChecked());
        assertFalse(region(shown, 0).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.switchAllRegions)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.SwEvents)).isChecked());
        // CN holds one entry for each ISO country code.
        assertEquals(Locale.getISOCountries().length, Perfil.CN.size());
    }

    @Test
    public void aScrolledRegionListSavesTheRegionsItShows() throws Exception {
        // Seventeen more regions make the list longer than the screen, so it can scroll.
        for (int id = 4; id <= 20; id++) {
            server.content("region").put(new JSONObject().put("id", id).put("name", "Region " + id).put("status", "1"));
        }
        Perfil perfil = openProfile();
        perfil.findViewById(R.id.btnLatest).performClick();
        // Here only the preferences are awaited, since the long list never lays out exactly four
        // children.
        waitUntil(() -> ((Switch) perfil.findViewById(R.id.SwPoints)).isChecked());
        ListView list = perfil.findViewById(R.id.listRegions);
        perfil.findViewById(R.id.switchAllRegions).performClick();
        // Scrolls down; the first visible position is then read back, since it need not be exactly
        // 10.
        list.setSelection(10);
        waitUntil(() -> list.getFirstVisiblePosition() > 0);
        int first = list.getFirstVisiblePosition();
        // Added regions are named "Region n" with n one above their position, so row 0 is the
        // first visible row, not the adapter's first item.
        assertEquals("Region " + (first + 1), region(list, 0).getText().toString());
        region(list, 0).performClick();
        perfil.findViewById(R.id.img_save).performClick();
        waitUntil(() -> perfil.getString(R.string.Preferences_Updated).equals(ShadowToast.getTextOfLatestToast()));
        // The saved id matches the region shown in the scrolled first row.
        assertEquals("[" + (first + 1) + "]", account().getJSONObject("prefs").get("regionIds").toString());
    }

    @Test
    public void termsPrivacyAndLogout() {
        Perfil perfil = openProfile();
        openSettings(perfil);
        shadowOf(perfil).clearNextStartedActivities();
        // Terms and privacy each open VistaWeb with their link string in the "Link" extra.
        perfil.findViewById(R.id.termscon).performClick();
        Intent terms = shadowOf(perfil).getNextStartedActivity();
        assertEquals(VistaWeb.class.getName(), terms.getComponent().getClassName());
        assertEquals(perfil.getString(R.string.link_termsconditions), terms.getStringExtra("Link"));
        perfil.findViewById(R.id.privacy).performClick();
        assertEquals(perfil.getString(R.string.link_privacy), shadowOf(perfil).getNextStartedActivity().getStringExtra("Link"));

        perfil.findViewById(R.id.btnSession).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming logout runs work on the main looper, and advancing it three seconds lets
        // delayed steps run.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        Intent next = shadowOf(perfil).getNextStartedActivity();
        assertEquals(Verify_device.class.getName(), next.getComponent().getClassName());
        assertTrue(perfil.isFinishing());
        // Logging out deletes the local database and returns to device verification.
        assertFalse(perfil.getDatabasePath("FusionDB").exists());
    }
}
