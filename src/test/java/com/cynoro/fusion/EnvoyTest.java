/*
 * Drives the envoy screens under Robolectric against the test server: a member signs in, home
 * syncs, the envoy tile starts Envoy_points for a result, and each test then works its fragments
 * and lists. Server account data is edited before a screen opens so that the next sync or pull
 * brings it in, and helpers wait on views with waitUntil instead of assuming asynchronous loads
 * are done. Static state (successEnvoyR and the JVM default time zone) is reset around each test
 * so it cannot carry into the next one. The tests cover applying, point rows that toggle to a
 * recruit's monthly total, redeeming, invites with sharing and images, members, and the empty
 * cases.
 */
package com.cynoro.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.TimeZone;

/** The envoy program: apply, envoy points and their redeem, invites and members. */
public class EnvoyTest extends ServerTestBase {
    /**
     * Local digits only; the server keys accounts as "+52" plus these. ENVOY's account holds
     * activities, invites and recruits, while MEMBER opens the NoEnvoy fragment.
     */
    static final String MEMBER = "5511110001";
    static final String ENVOY = "5522220002";

    @Before
    public void forgetLastApply() {
        Envoy_points.successEnvoyR = false;   // static: it outlives the screen and the test
    }

    @After
    public void deviceZoneBack() {
        TimeZone.setDefault(null);
    }

    /** Signs the member in and opens home with its sync done. */
    MainKure home(String digits, String name) {
        return SignUpTest.openHome(signIn(digits), name);
    }

    /**
     * Set by each openEnvoy call, so a test can hand a result back to home for that same start
     * through receiveResult.
     */
    Intent envoyIntent;

    /** Taps the envoy tile on home and opens the screen it starts for result 10. */
    Envoy_points openEnvoy(MainKure main) {
        // Cleared first so that the started activity read next is the one this tap starts, not an
        // earlier one.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.RLMy_points).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Envoy_points.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(10, started.requestCode);
        envoyIntent = started.intent;
        // setup() runs the activity through create, start and resume, so its views and first
        // fragment exist when it is returned.
        return Robolectric.buildActivity(Envoy_points.class, started.intent).setup().get();
    }

    static View fragmentView(Activity screen, String tag) {
        // Both the fragment and its view are awaited, because the fragment can be found before its
        // view has been created.
        waitUntil(() -> screen.getFragmentManager().findFragmentByTag(tag) != null
                && screen.getFragmentManager().findFragmentByTag(tag).getView() != null);
        return screen.getFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The activity list of the points tab, once its rows are there (position 0 is the header). */
    static ListView activities(Envoy_points envoy, int rows) {
        ListView list = envoy.findViewById(R.id.listpurchase_points);
        // The count must be exactly rows + 1, so activities(envoy, 4) waits for five entries; a
        // list still loading or one with extra rows keeps it waiting.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows + 1);
        return list;
    }

    /** What a row of a list shows in the text view with this id. */
    static String shown(ListView list, int position, int id) {
        // A null convertView makes the adapter build a fresh row, so the text reflects that
        // position's current state, including a toggle from a tap.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Taps a row and returns the points it shows then. */
    static String tap(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        return shown(list, position, R.id.points);
    }

    /** An envoy activity of a recruit, as the server keeps it. */
    JSONObject addEnvoyActivity(String date, int points, String recruitId, String recruitName) throws Exception {
        // Purchases are points × 5 with ".00" appended: 20 points gives "100.00" and -5 gives
        // "-25.00". Appending to envoyActivities makes the next sync include the row.
        JSONObject row = new JSONObject().put("date", date).put("purchases", points * 5 + ".00")
                .put("points", points).put("recruitId", recruitId).put("recruitName", recruitName);
        server.account("+52" + ENVOY).getJSONArray("envoyActivities").put(row);
        return row;
    }

    /** Day d of the month m months from this one (UTC, as the server dates it), at the time given. */
    static String dayOfMonth(int months, int day, String time) {
        LocalDate first = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1).plusMonths(months);
        // Day 0 picks the last day of the month: the first of the following month minus one day. A
        // day past the month's length makes withDayOfMonth throw. LocalDate prints as yyyy-MM-dd,
        // so the result reads like the server's "…T11:00:00".
        return (day > 0 ? first.withDayOfMonth(day) : first.plusMonths(1).minusDays(1)) + "T" + time;
    }

    /** The list in a fragment of the screen, once it has this many rows. */
    static ListView list(View fragment, int id, int rows) {
        ListView list = fragment.findViewById(id);
        // Unlike activities, there is no header here, so rows is the whole count.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    /** Opens the Invites tab of an envoy and the campaign in the row given. */
    EnvoyPromotionsDetails openCampaign(int row) {
        Envoy_points envoy = openEnvoy(home(ENVOY, "Bruno"));
        envoy.findViewById(R.id.btnPromotions).performClick();
        // Waits for exactly the account's two stored campaigns, so a test that adds or removes
        // invites cannot open a campaign through this helper.
        ListView invites = list(fragmentView(envoy, "promotions"), R.id.list_promo, 2);
        shadowOf(envoy).clearNextStartedActivities();
        shadowOf(invites).performItemClick(row);
        Intent details = shadowOf(envoy).getNextStartedActivity();
        assertEquals(EnvoyPromotionsDetails.class.getName(), details.getComponent().getClassName());
        return Robolectric.buildActivity(EnvoyPromotionsDetails.class, details).setup().get();
    }

    @Test
    public void aMemberAppliesAndAfterTheHomeSyncSeesTheApplicationSent() {
        MainKure main = home(MEMBER, "Ana");
        Envoy_points envoy = openEnvoy(main);
        View noEnvoy = fragmentView(envoy, "NoEnvoy");
        // A non-envoy gets no Invites button, and the sent notice stays hidden until an
        // application goes out.
        assertEquals(View.GONE, envoy.findViewById(R.id.btnPromotions).getVisibility());
        assertEquals(View.GONE, noEnvoy.findViewById(R.id.TextView05).getVisibility());

        noEnvoy.findViewById(R.id.btnEnviar).performClick();
        waitUntil(() -> noEnvoy.findViewById(R.id.TextView05).getVisibility() == View.VISIBLE);
        // The server records the application as envoyStatus 3.
        assertEquals(3, server.account("+52" + MEMBER).optInt("envoyStatus"));
        envoy.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(envoy).getResultCode());

        // Handing RESULT_OK back to home starts its sync, which stores the status in
        // TablaDatosUser; only after that does a reopened screen show the notice instead of the
        // button.
        shadowOf(main).receiveResult(envoyIntent, Activity.RESULT_OK, null);
        waitUntil(() -> "3".equals(stored("SELECT EnvoysStatus FROM TablaDatosUser")));
        View sent = fragmentView(openEnvoy(main), "NoEnvoy");
        assertEquals(View.VISIBLE, sent.findViewById(R.id.TextView05).getVisibility());
        assertEquals(View.GONE, sent.findViewById(R.id.btnEnviar).getVisibility());
    }

    @Test
    public void anApplicationThatCannotBeSentLeavesTheButton() {
        View noEnvoy = fragmentView(openEnvoy(home(MEMBER, "Ana")), "NoEnvoy");
        // Pending home work is let finish first, so stopping the server makes only the apply
        // request fail.
        waitForTasks();
        server.stop();
        noEnvoy.findViewById(R.id.btnEnviar).performClick();
        waitForTasks();
        assertEquals(View.VISIBLE, noEnvoy.findViewById(R.id.btnEnviar).getVisibility());
        assertEquals(View.GONE, noEnvoy.findViewById(R.id.TextView05).getVisibility());
    }

    @Test
    public void anEnvoyTapsARowForTheRecruitsMonthAndRedeemsEnvoyPoints() throws Exception {
        addEnvoyActivity(dayOfMonth(-1, 20, "11:00:00"), 20, "11", "Carla Ruiz");
        Envoy_points envoy = openEnvoy(home(ENVOY, "Bruno"));
        ListView list = activities(envoy, 4);
        assertEquals("1500", ((TextView) envoy.findViewById(R.id.txtCurrentBalance)).getText().toString());
        assertEquals("Elena Vega", shown(list, 1, R.id.recruitName));
        // Position 4 is Carla's seeded row, showing its own +100.
        assertEquals("Carla Ruiz", shown(list, 4, R.id.recruitName));
        assertEquals("+100", shown(list, 4, R.id.points));
        // Each tap toggles between the row's own points and the recruit's total for the row's
        // month: the seeded 100 plus the added 20 gives +120.
        assertEquals("+120", tap(list, 4));
        assertEquals("+100", tap(list, 4));
        assertEquals("+120", tap(list, 4));
        pull(envoy.findViewById(R.id.swipe_container));   // the reloaded rows start untapped
        assertEquals("+120", tap(activities(envoy, 4), 4));

        shadowOf(envoy).clearNextStartedActivities();
        envoy.findViewById(R.id.btnRedeem).performClick();
        ShadowActivity.IntentForResult redeemIntent = shadowOf(envoy).getNextStartedActivityForResult();
        assertEquals(Redeem_activity.class.getName(), redeemIntent.intent.getComponent().getClassName());
        // The balance travels to Redeem_activity as a string extra.
        assertEquals("1500", redeemIntent.intent.getStringExtra("points"));
        Redeem_activity redeem = Robolectric.buildActivity(Redeem_activity.class, redeemIntent.intent).setup().get();
        redeem.findViewById(R.id.btnRedeem).performClick();
        ShadowActivity.IntentForResult cardIntent = shadowOf(redeem).getNextStartedActivityForResult();
        GenerateRedeemCard card = Robolectric.buildActivity(GenerateRedeemCard.class, cardIntent.intent).setup().get();
        card.findViewById(R.id.btnSaveToWallet).performClick();
        waitUntil(card::isFinishing);
        // Saving the card takes 15 × 5 = 75 off the server balance, leaving 1425.
        assertEquals(1500 - 15 * 5, server.account("+52" + ENVOY).optInt("envoyBalance"));

        // Each screen here was built on its own, so every result is handed back by hand, innermost
        // first: the card's result finishes redeem, and redeem's result makes envoy open Wallet
        // and finish.
        shadowOf(redeem).receiveResult(cardIntent.intent, shadowOf(card).getResultCode(), null);
        assertTrue(redeem.isFinishing());
        shadowOf(envoy).receiveResult(redeemIntent.intent, shadowOf(redeem).getResultCode(), null);
        assertEquals(Wallet.class.getName(), shadowOf(envoy).getNextStartedActivity().getComponent().getClassName());
        assertTrue(envoy.isFinishing());
    }

    @Test
    public void aRecruitsTotalStopsAtTheEndOfTheRowsMonth() throws Exception {
        // A row at the last second of last month must count in that month, not in this one.
        addEnvoyActivity(dayOfMonth(-1, 0, "23:59:59"), 40, "13", "Elena Vega");
        addEnvoyActivity("2023-12-31T18:00:00", 30, "14", "Fabio Sanz");
        addEnvoyActivity("2023-12-02T09:00:00", 10, "14", "Fabio Sanz");
        addEnvoyActivity("2024-01-01T00:00:00", 70, "14", "Fabio Sanz");
        Envoy_points envoy = openEnvoy(home(ENVOY, "Bruno"));
        // Three seeded rows plus the four added here.
        ListView list = activities(envoy, 7);
        // Elena's total for this month, 160, leaves out the 40 stamped one second before it began.
        assertEquals("+160", tap(list, 1));        // Elena, the 1st of this month
        assertEquals("+40", tap(list, 2));         // Elena, the last day of last month
        // The last four characters of the shown date confirm that row 6 is a December row of the
        // earlier year before it is tapped.
        assertEquals("2023", shown(list, 6, R.id.when).substring(shown(list, 6, R.id.when).length() - 4));
        // December's two rows sum to 30 + 10 = 40; the row at midnight that opens January is not
        // added.
        assertEquals("+40", tap(list, 6));         // Fabio in December: not January's 70
        assertEquals("+70", tap(list, 5));         // Fabio in January: not December's
    }

    @Test
    public void negativePointsShowOneMinusAndEachRowTogglesOnItsOwn() throws Exception {
        addEnvoyActivity(dayOfMonth(-1, 20, "11:00:00"), 20, "11", "Carla Ruiz");
        addEnvoyActivity(dayOfMonth(-3, 10, "10:00:00"), -5, "15", "Gina Paz");
        Envoy_points envoy = openEnvoy(home(ENVOY, "Bruno"));
        ListView list = activities(envoy, 5);
        // A negative value shows a single minus sign, and a recruit with only this row has the
        // same total, so a tap still shows -5.
        assertEquals("-5", shown(list, 5, R.id.points));
        assertEquals("-5", tap(list, 5));

        // Carla's two rows are in the same month, so each toggles to 100 + 20 = 120.
        assertEquals("+120", tap(list, 4));        // Carla on the 18th
        assertEquals("+120", tap(list, 3));        // Carla on the 20th, tapped after a later row
        // Tapping row 3 did not reset row 4, so row 4's next tap returns it to its own points, and
        // row 3's returns it to +20.
        assertEquals("+100", tap(list, 4));        // the later row still goes back to its points
        assertEquals("+20", tap(list, 3));
    }

    @Test
    public void theInvitesTabListsTheCampaignsAndAPullBringsNewOnes() throws Exception {
        // Noon UTC, so the expiry date is the same day in the Mexico City zone set below.
        LocalDate expires = LocalDate.now(ZoneOffset.UTC).plusDays(60);
        server.account("+52" + ENVOY).getJSONArray("invites").getJSONObject(0).put("expiresOn", expires + " 12:00:00");
        Envoy_points envoy = openEnvoy(home(ENVOY, "Bruno"));
        TimeZone.setDefault(TimeZone.getTimeZone("America/Mexico_City"));   // noon UTC is morning there
        envoy.findViewById(R.id.btnPromotions).performClick();
        View invites = fragmentView(envoy, "promotions");
        ListView list = list(invites, R.id.list_promo, 2);
        // The expiry is shown at the end of txtAddres in the US pattern, in the device's zone.
        assertTrue(shown(list, 0, R.id.txtAddres).endsWith(expires.format(DateTimeFormatter.ofPattern("EEE MMM dd, yyyy", Locale.US))));
        assertEquals("Join the club", shown(list, 0, R.id.txtEvent));
        assertEquals("Friends week", shown(list, 1, R.id.txtEvent));

        // a campaign made after home's last invites sync, and a pull a second later
        long lastSync = Long.parseLong(stored("SELECT until_envoyInvite FROM TablaDatosUntil"));
        JSONArray campaigns = server.account("+52" + ENVOY).getJSONArray("invites");
        // A copy made through toString is independent of campaign 0. Its updatedOn is lastSync cut
        // to whole seconds, so it is at or just before the last sync, and the test still expects
        // the pull to bring it.
        campaigns.put(new JSONObject(campaigns.getJSONObject(0).toString()).put("id", 3).put("title", "Spring invite")
                .put("updatedOn", LocalDateTime.ofEpochSecond(lastSync / 1000, 0, ZoneOffset.UTC)
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))));
        // Waits a full second so the pull's time falls after the second the new campaign is
        // stamped with.
        waitUntil(() -> System.currentTimeMillis() >= lastSync + 1000);
        pull(invites.findViewById(R.id.swipe_container));
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("Spring invite", shown(list, 2, R.id.txtEvent));
    }

    @Test
    public void aCampaignShowsItsDetailsSharesItsLinkAndQrAndListsItsRedeems() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // bytes that are no image decode to null, as on a device
        JSONObject campaign = server.account("+52" + ENVOY).getJSONArray("invites").optJSONObject(0);
        campaign.put("imageUrl", campaign.getString("imageUrl").replace("/img/", "/share/"));   // a page, not an image
        EnvoyPromotionsDetails details = openCampaign(0);
        View shown = fragmentView(details, "details");
        assertEquals("Join the club", ((TextView) details.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(campaign.optString("description"), ((TextView) shown.findViewById(R.id.txtDesc)).getText().toString());
        assertEquals("2", ((TextView) shown.findViewById(R.id.txtInvites)).getText().toString());
        assertEquals("10", ((TextView) shown.findViewById(R.id.txtTotalInvites)).getText().toString());
        waitUntil(() -> shown.findViewById(R.id.barra).getVisibility() == View.GONE);
        // The page's bytes do not decode to an image, so nothing is stored, yet the spinner still
        // hides.
        assertFalse(PromotionsTest.storedImage("invite_1.png").exists());

        shown.findViewById(R.id.img_share_face).performClick();
        // The share dialog gets the campaign's shareable link as content and its QR image URL as
        // the picture.
        assertEquals(campaign.optString("shareableUrl"), details.shareDialog.getLastShown().getContentUrl().toString());
        assertEquals(campaign.optString("qrImageUrl"), details.shareDialog.getLastShown().getImageUrl().toString());
        shown.findViewById(R.id.img_share_sms).performClick();
        Intent sms = shadowOf(details).getNextStartedActivity();
        // The SMS intent has no recipient, only the sms: scheme, and it carries the link in
        // sms_body.
        assertEquals("sms:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains(campaign.optString("shareableUrl")));

        details.findViewById(R.id.btnLatest).performClick();
        ListView redeems = list(fragmentView(details, "redeems"), R.id.list_members, 2);
        assertEquals("Carla Ruiz", shown(redeems, 0, R.id.txtName));
        assertEquals("Diego Mora", shown(redeems, 1, R.id.txtName));
    }

    @Test
    public void theMembersTabListsAllRecruits() {
        Envoy_points envoy = openEnvoy(home(ENVOY, "Bruno"));
        envoy.findViewById(R.id.btnMembers).performClick();
        // Three recruits; Elena is the third.
        ListView members = list(fragmentView(envoy, "members"), R.id.list_members, 3);
        assertEquals("Elena Vega", shown(members, 2, R.id.txtName));
        envoy.findViewById(R.id.btnPoints).performClick();
        // Back on the points tab, the activity list is shown again with its header and three rows,
        // Elena's first.
        assertEquals("Elena Vega", shown(activities(envoy, 3), 1, R.id.recruitName));
    }

    @Test
    public void longListsKeepEachRowsImageAndABrokenOrEmptyImageIsFetchedAgain() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // bytes that are no image decode to null, as on a device
        JSONArray invites = server.account("+52" + ENVOY).getJSONArray("invites");
        JSONArray recruits = server.account("+52" + ENVOY).getJSONArray("recruits");
        // Adds invites 3 to 5 and recruits 23 to 25 as copies of the first ones, each with its own
        // image name; for i = 3, "_1." becomes "_3." and "_11." becomes "_23.", giving five
        // campaigns and six members.
        for (int i = 3; i <= 5; i++) {
            JSONObject invite = new JSONObject(invites.getJSONObject(0).toString()).put("id", i);
            invites.put(invite.put("imageUrl", invite.getString("imageUrl").replace("_1.", "_" + i + ".")));
            JSONObject recruit = new JSONObject(recruits.getJSONObject(0).toString()).put("id", "2" + i);
            recruits.put(recruit.put("imageUrl", recruit.getString("imageUrl").replace("_11.", "_2" + i + ".")));
        }
        // The second campaign and the first recruit point at a page, so their images never decode.
        for (JSONObject broken : new JSONObject[] {invites.getJSONObject(1), recruits.getJSONObject(0)}) {
            broken.put("imageUrl", broken.getString("imageUrl").replace("/img/", "/share/"));
        }
        Envoy_points envoy = openEnvoy(home(ENVOY, "Bruno"));
        // Empty files stand where invite_1 and recruit_12 are cached; the test expects them to be
        // fetched again and filled.
        new FileOutputStream(PromotionsTest.storedImage("invite_1.png")).close();
        new FileOutputStream(PromotionsTest.storedImage("recruit_12.png")).close();

        envoy.findViewById(R.id.btnPromotions).performClick();
        ListView campaigns = list(fragmentView(envoy, "promotions"), R.id.list_promo, 5);
        View friends = campaigns.getAdapter().getView(1, null, campaigns);
        PromotionsTest.assertReusedRowKeepsItsImage(campaigns, R.id.imageEvent);
        // A broken image still ends with its progress bar hidden, and no file is stored for it.
        assertEquals(View.GONE, friends.findViewById(R.id.progressEvent).getVisibility());
        assertFalse(PromotionsTest.storedImage("invite_2.png").exists());
        assertTrue(PromotionsTest.storedImage("invite_1.png").length() > 0);

        envoy.findViewById(R.id.btnMembers).performClick();
        ListView members = list(fragmentView(envoy, "members"), R.id.list_members, 6);
        View carla = members.getAdapter().getView(0, null, members);
        PromotionsTest.assertReusedRowKeepsItsImage(members, R.id.img_member);
        assertEquals(View.GONE, carla.findViewById(R.id.barra).getVisibility());
        assertFalse(PromotionsTest.storedImage("recruit_11.png").exists());
        assertTrue(PromotionsTest.storedImage("recruit_12.png").length() > 0);
    }

    @Test
    public void withNoInvitesAndNoRecruitsBothTabsSayOnlySo() throws Exception {
        // Both lists come back empty on the next sync.
        server.account("+52" + ENVOY).put("invites", new JSONArray()).put("recruits", new JSONArray());
        Envoy_points envoy = openEnvoy(home(ENVOY, "Bruno"));
        envoy.findViewById(R.id.btnPromotions).performClick();
        View invites = fragmentView(envoy, "promotions");
        ListView list = list(invites, R.id.list_promo, 1);
        View placeholder = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, placeholder.findViewById(R.id.txtError).getVisibility());
        // The single row is a placeholder: it shows the error text and hides the image area.
        assertEquals(View.GONE, placeholder.findViewById(R.id.rl_imagen).getVisibility());
        shadowOf(envoy).clearNextStartedActivities();
        shadowOf(list).performItemClick(0);
        // Tapping the placeholder starts nothing.
        assertNull(shadowOf(envoy).getNextStartedActivity());
        // a campaign that is no longer stored closes its details
        assertTrue(Robolectric.buildActivity(EnvoyPromotionsDetails.class, new Intent().putExtra("id", "1")).setup().get().isFinishing());

        envoy.findViewById(R.id.btnMembers).performClick();
        View members = fragmentView(envoy, "members");
        TextView error = members.findViewById(R.id.txtError);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        // With no recruits, the members tab shows the No_one_redeemed text and never sets an
        // adapter on its list.
        assertEquals(envoy.getString(R.string.No_one_redeemed), error.getText().toString());
        assertNull(((ListView) members.findViewById(R.id.list_members)).getAdapter());
    }
}
