/*
 * Drives the loyalty flow against the test server of ServerTestBase: home's tile opens the points
 * screen, its redeem button starts the redeem screen for a result, and that screen's button starts
 * the card generator. Each helper clicks one step and builds the activity that step started,
 * because Robolectric does not launch started activities by itself, so tests chain home(),
 * loyalty(), redeem() and redeemClick(). Tests change the member's server account through ana()
 * before a screen is opened, which the screen then reads, or read it afterwards to check what a
 * redeem charged. Activity results are passed back by hand with receiveResult.
 */
package com.cynoro.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Loyalty_points_new, Redeem_activity and GenerateRedeemCard, from home's loyalty tile. */
public class LoyaltyRedeemTest extends ServerTestBase {
    /**
     * Local digits of the member; the server keys the account by "+52" followed by these digits,
     * as in ana().
     */
    static final String ANA = "5511110001";

    /** Signs the member in, opens home and waits until its sync has finished. */
    static MainKure home(ServerTestBase test, String digits) {
        // signIn returns the intent that home is started with.
        Intent i = test.signIn(digits);
        MainKure main = Robolectric.buildActivity(MainKure.class, i).setup().get();
        // Checking dialogo for null first keeps the wait from passing before the sync dialog has
        // even been created.
        waitUntil(() -> main.FotoUsuario != null && main.dialogo != null && !main.dialogo.isShowing());
        // Drops whatever home started during setup, so the next started intent is the one the tile
        // click produces.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** Home's loyalty tile, and the screen it opens once its activity request has answered. */
    Loyalty_points_new loyalty(MainKure main) {
        main.findViewById(R.id.RLMyL_points).performClick();
        // nextStarted gives the intent home started, and the screen is then built from it by hand.
        Intent i = nextStarted(main);
        assertEquals(Loyalty_points_new.class.getName(), i.getComponent().getClassName());
        Loyalty_points_new screen = Robolectric.buildActivity(Loyalty_points_new.class, i).setup().get();
        waitUntil(() -> screen.lstActivities.getAdapter() != null);
        // Clears starts made during the screen's own setup, so redeem() reads only the redeem
        // button's intent.
        shadowOf(screen).clearNextStartedActivities();
        return screen;
    }

    /**
     * Clicks redeem on the points screen, checks that it started Redeem_activity for a result with
     * request code 5, and builds that screen from the intent.
     */
    Redeem_activity redeem(Loyalty_points_new screen) {
        screen.btnRedeem.performClick();
        ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Redeem_activity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(5, next.requestCode);
        return Robolectric.buildActivity(Redeem_activity.class, next.intent).setup().get();
    }

    /** Clicks redeem and returns the GenerateRedeemCard intent it started, or null. */
    static Intent redeemClick(Redeem_activity r) {
        // redeemClick is called several times on one screen, so earlier starts are cleared; a null
        // result then means this click started nothing.
        shadowOf(r).clearNextStartedActivities();
        r.btnRedeemCard.performClick();
        ShadowActivity.IntentForResult next = shadowOf(r).getNextStartedActivityForResult();
        // Null when the click shows the limits dialog instead of starting the generator, as the
        // minimum and month-limit tests expect.
        return next == null ? null : next.intent;
    }

    /**
     * The server's live account object: changes made to it are what the server answers with from
     * then on.
     */
    JSONObject ana() {
        return server.account("+52" + ANA);
    }

    /** Gives the member a personal card whose balance is all spent. */
    static void addSpentCard(JSONObject account) throws Exception {
        // The card has a zero total and zero used amount; the wallet test expects it to be left
        // out once a redeem has made a new card.
        account.getJSONArray("cards").put(new JSONObject().put("code", "GC100002")
                .put("scanCode", "{\"code\":\"GC100002\"}").put("type", "0").put("amountTotal", 0)
                .put("amountUsed", 0).put("status", "2").put("createdOn", "2024-01-05T10:00:00")
                .put("updatedOn", "2024-01-05T10:00:00").put("expiresOn", "2030-01-05T00:00:00"));
    }

    @Test
    public void loyaltyShowsBalanceEstimateMonthLimitAndActivities() throws Exception {
        Loyalty_points_new screen = loyalty(home(this, ANA));
        // 2500 points at 10 points a dollar, 500 dollars a month (data.json)
        assertEquals("2500", screen.CurrentBalance.getText().toString());
        assertEquals(screen.getString(R.string.Estimate_values) + 250, screen.estimateValue.getText().toString());
        assertEquals(screen.getString(R.string.Redeemable_points_month) + 2500, screen.available.getText().toString());
        // With the activity reply in hand the redeem button is enabled; compare the test below
        // where that reply fails.
        assertTrue(screen.btnRedeem.isEnabled());
        ListView list = screen.lstActivities;
        // The adapter holds four rows; row index 3 is the last and shows the -$200.00 purchase.
        assertEquals(1 + 3, list.getAdapter().getCount());
        assertEquals("-$200.00", ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.purchases)).getText().toString());
    }

    @Test
    public void anActivityReplyWithoutTheBalanceShowsTheStoredOne() throws Exception {
        MainKure main = home(this, ANA);
        // Lets home's background tasks finish before the account is changed, so only the loyalty
        // screen's request meets the missing activities.
        waitForTasks();
        ana().remove("activities");   // the server's activity reply is then an error
        Loyalty_points_new screen = loyalty(main);
        assertEquals("2500", screen.CurrentBalance.getText().toString());
        assertEquals(screen.getString(R.string.Estimate_values) + 250, screen.estimateValue.getText().toString());
        // The balance and estimate still come from the stored data, but redeem stays disabled
        // without the activity reply.
        assertFalse(screen.btnRedeem.isEnabled());
    }

    @Test
    public void saveToWalletTurnsPointsIntoACardThatTheWalletShows() throws Exception {
        // Added before sign-in so the wallet later receives a spent card it has to leave out.
        addSpentCard(ana());
        Loyalty_points_new screen = loyalty(home(this, ANA));
        Redeem_activity r = redeem(screen);
        // No radio button is touched, so the default five percent option is redeemed.
        Intent gen = redeemClick(r);
        // 5 % of 2500 points = 125 points = 12 whole dollars
        assertEquals(12, gen.getIntExtra("dolar", 0));
        assertEquals("0", gen.getStringExtra("points_type"));
        GenerateRedeemCard card = Robolectric.buildActivity(GenerateRedeemCard.class, gen).setup().get();
        card.btnWallet.performClick();
        waitUntil(card::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
        // The balance drops by 12 dollars times 10 points, that is 120 and not 125, so only the
        // whole dollars are charged.
        assertEquals(2500 - 120, ana().optInt("pointsBalance"));
        // Two cards before the redeem, GC100001 and the spent GC100002, plus the newly made one.
        assertEquals(3, ana().getJSONArray("cards").length());

        // Handing RESULT_OK back to the redeem screen makes it finish.
        shadowOf(r).receiveResult(gen, Activity.RESULT_OK, null);
        assertTrue(r.isFinishing());
        // Its result is forwarded to the points screen, which then starts the wallet and finishes
        // too.
        shadowOf(screen).receiveResult(r.getIntent(), shadowOf(r).getResultCode(), null);
        Intent walletIntent = nextStarted(screen);
        assertEquals(Wallet.class.getName(), walletIntent.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        Wallet wallet = Robolectric.buildActivity(Wallet.class, walletIntent).setup().get();
        // the new card and GC100001; the spent GC100002 is left out after a redeem
        waitUntil(() -> !wallet.swipeLayout.isRefreshing() && wallet.selected.getChildCount() > 0);
        assertEquals(2, wallet.selected.getChildCount());
        assertEquals("GC100001", wallet.selected.getChildAt(0).getTag());
    }

    @Test
    public void shareCreatesAGiftCardAndHandsItsLinkToTheChooser() throws Exception {
        Loyalty_points_new screen = loyalty(home(this, ANA));
        GenerateRedeemCard card = Robolectric.buildActivity(GenerateRedeemCard.class, redeemClick(redeem(screen))).setup().get();
        shadowOf(card).clearNextStartedActivities();
        card.btnSend.performClick();
        Intent chooser = nextStarted(card);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // No spent card was added here, so the new card is the second in the account's list.
        JSONObject made = ana().getJSONArray("cards").getJSONObject(1);
        assertEquals("1", made.getString("type"));
        assertEquals(card.getString(R.string.You_got_gift_card) + made.getString("shareableUrl"),
                send.getStringExtra(Intent.EXTRA_TEXT));
        // Cancelling the chooser still leaves RESULT_OK on the card screen, since the card has
        // already been made.
        shadowOf(card).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
    }

    @Test
    public void redeemOffersFivePercentAllPointsOrTheSlider() throws Exception {
        Redeem_activity r = redeem(loyalty(home(this, ANA)));
        // Five percent of 2500 points is 125 points, which gives 12 whole dollars.
        assertEquals(12, redeemClick(r).getIntExtra("dolar", 0));

        ((RadioButton) r.findViewById(R.id.rd_allPoints)).setChecked(true);
        // All points: 2500 points at 10 a dollar shows $250.
        assertEquals("2500", r.vPoints.getText().toString());
        assertEquals("$250", r.vEstimatedV.getText().toString());
        assertEquals(250, redeemClick(r).getIntExtra("dolar", 0));

        ((RadioButton) r.findViewById(R.id.rb_fewerPoints)).setChecked(true);
        Redeem_activity.BarraPuntos bar = r.bp;
        // Drawing onto a 1000 by 200 bitmap gives the bar a size, so touch positions map onto its
        // track.
        bar.draw(new Canvas(Bitmap.createBitmap(1000, 200, Bitmap.Config.ARGB_8888)));
        // The thumb's centre can move only across the width left after the thumb itself.
        float track = 1000 - r.imgPunta.getWidth();
        float y = 20 + r.imgPunta.getHeight() / 2f;
        // The gesture starts on the thumb's centre at its leftmost place.
        touch(bar, MotionEvent.ACTION_DOWN, r.imgPunta.getWidth() / 2f, y);
        // Moving to 40 % of the track selects 0.4 × 2500 = 1000 points, which leaves 1500 shown as
        // the new balance.
        touch(bar, MotionEvent.ACTION_MOVE, track * 0.4f, y);
        touch(bar, MotionEvent.ACTION_UP, track * 0.4f, y);
        // the thumb at 40 % of the track: 1000 points, 100 dollars
        assertEquals("1000", r.vPoints.getText().toString());
        assertEquals("1500", r.vNewp.getText().toString());
        assertEquals(100, redeemClick(r).getIntExtra("dolar", 0));
    }

    /**
     * Sends one touch straight to the view, with equal down and event times and no meta state.
     */
    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void anAmountUnderTheMinimumOnlyShowsTheLimits() throws Exception {
        ana().put("pointsBalance", 900);   // 5 % = 45 points = 4.5 dollars, under the 5 minimum
        Redeem_activity r = redeem(loyalty(home(this, ANA)));
        // A null intent means the five percent amount was refused and no card screen was started.
        assertNull(redeemClick(r));
        // The dialog gives the minimum and the maximum as decimals, joined by a newline followed
        // by a space.
        assertEquals(r.getString(R.string.Your_minimum_limit) + "5.0\n " + r.getString(R.string.you_max_limit) + "500.0",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A refused redeem leaves the balance untouched.
        assertEquals(900, ana().optInt("pointsBalance"));
    }

    @Test
    public void allPointsOverTheMonthsLimitOnlyShowsTheLimits() throws Exception {
        ana().put("pointsBalance", 6000);   // all = 600 dollars, over the 500 a month
        Loyalty_points_new screen = loyalty(home(this, ANA));
        // The month's limit of 500 dollars at 10 points a dollar caps the redeemable points at
        // 5000, below the 6000 balance.
        assertEquals(screen.getString(R.string.Redeemable_points_month) + 5000, screen.available.getText().toString());
        Redeem_activity r = redeem(screen);
        ((RadioButton) r.findViewById(R.id.rd_allPoints)).setChecked(true);
        assertNull(redeemClick(r));
        // Only the end of the message is checked, which holds the month's maximum.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .endsWith(r.getString(R.string.you_max_limit) + "500.0"));
        assertEquals(6000, ana().optInt("pointsBalance"));
    }
}
