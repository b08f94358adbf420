/*
 * Exercises the wallet screen and the screens it opens, driving real activities under Robolectric
 * against a per-account server whose live JSON each test can read or change through
 * server.account. Each test enters through home(...) and wallet(...), then builds each following
 * screen from the intent that the previous one started; click clears the recorded starts first, so
 * a null result means the tap opened nothing. Results between screens are handed over by hand with
 * receiveResult. A fake contacts provider, installed before every test, gives Gift's recipient
 * field one known contact.
 */
package com.cynoro.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.cynoro.fusion.LoyaltyRedeemTest.addSpentCard;
import static com.cynoro.fusion.LoyaltyRedeemTest.home;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Wallet and the screens it opens: CodeToScan, ShareGifcard, Gift, Reload_founds, Add_founds, Add_Credit_card. */
public class WalletTest extends ServerTestBase {
    static final String ANA = LoyaltyRedeemTest.ANA;
    /**
     * Bruno's account holds the shareable gift card GC200001 that the history and claim tests rely
     * on; his number is also the sender whose card URL is read from the server.
     */
    static final String BRUNO = "5522220002";

    /** The device's contacts provider, with one contact. */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true marks the provider as ready, so Robolectric keeps it registered.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * The URI, projection, selection and sort are all ignored: every query returns the same
         * single row, which is why both the phone and the display-name lookups in Gift resolve to
         * this contact.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            c.addRow(new Object[]{"Carla Ruiz", "5533330003"});
            return c;
        }
        /**
         * Reads and writes other than query are no-ops, which is enough because Gift only reads
         * contacts.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Runs before each test, so every Gift screen sees the one-row provider under the standard
     * contacts authority.
     */
    @Before
    public void contactsProvider() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** Home's wallet tile; the wallet once its first load and its sync are done. */
    static Wallet wallet(MainKure main) {
        // The tile starts Wallet with a plain startActivity, so the intent is read with
        // nextStarted rather than as a result.
        main.findViewById(R.id.RL_my_activities).performClick();
        Intent i = nextStarted(main);
        assertEquals(Wallet.class.getName(), i.getComponent().getClassName());
        // The activity is built from the captured intent because Robolectric does not launch
        // started activities by itself.
        Wallet w = Robolectric.buildActivity(Wallet.class, i).setup().get();
        // Both the loading dialog and the pull-to-refresh must be done, so the card list reflects
        // the server's cards before any assertion.
        waitUntil(() -> !w.dialogo.isShowing() && !w.swipeLayout.isRefreshing());
        // Without this, activities started during the wallet's own setup would be picked up by a
        // later nextStarted or click.
        shadowOf(w).clearNextStartedActivities();
        return w;
    }

    /** What the activity started for a result after the view was clicked. */
    static ShadowActivity.IntentForResult click(Activity a, View v) {
        // Clearing first makes the return value belong to this click only; it is null when the
        // click started nothing for a result.
        shadowOf(a).clearNextStartedActivities();
        v.performClick();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /**
     * Decodes the QR shown in the view, so the test checks the payload rather than just the
     * presence of an image.
     */
    static String decodeQr(ImageView img) throws Exception {
        Bitmap b = ((BitmapDrawable) img.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        // Copies the bitmap as packed ARGB ints, one per pixel in row order, which is the layout
        // RGBLuminanceSource takes.
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // The QR reader throws when no code is found, so a blank or unreadable image fails the
        // test rather than returning text.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    /** Bruno's History screen with his gift card, and the Gift screen its tap opens. */
    Gift giftFromHistory() {
        Wallet w = wallet(home(this, BRUNO));
        w.txtHistory.performClick();
        Intent h = nextStarted(w);
        assertEquals(ShareGifcard.class.getName(), h.getComponent().getClassName());
        ShareGifcard history = Robolectric.buildActivity(ShareGifcard.class, h).setup().get();
        waitUntil(() -> !history.dialogo.isShowing() && !history.swipeLayout.isRefreshing());
        // Bruno's history is expected to list exactly his one card, tagged with its code.
        assertEquals(1, history.selected.getChildCount());
        assertEquals("GC200001", history.selected.getChildAt(0).getTag());
        // The card tap starts Gift for a result, so click returns its intent.
        Intent g = click(history, history.selected.getChildAt(0)).intent;
        assertEquals(Gift.class.getName(), g.getComponent().getClassName());
        return Robolectric.buildActivity(Gift.class, g).setup().get();
    }

    static Intent send(Gift gift, String to) {
        gift.edtTo.setText(to);
        gift.edtMessage.setText("Enjoy");
        // The switch stands for the user's consent; without it btnSend only shows the
        // You_agree_submit toast, as the third test checks.
        gift.swt.setChecked(true);
        Intent chooser = click(gift, gift.btnSend).intent;
        // Gift wraps the chosen send intent in a chooser, so the real target is its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void walletShowsTheSyncedCardsAndTheSelectedOneOpensItsQr() throws Exception {
        Wallet w = wallet(home(this, ANA));
        assertEquals(View.GONE, w.rl_empty.getVisibility());
        assertEquals(1, w.selected.getChildCount());
        assertEquals("GC100001", w.selected.getChildAt(0).getTag());
        // The selected card opens its code screen for a result.
        Intent scan = click(w, w.selected.getChildAt(0)).intent;
        assertEquals(CodeToScan.class.getName(), scan.getComponent().getClassName());
        CodeToScan code = Robolectric.buildActivity(CodeToScan.class, scan).setup().get();
        // The QR image is set after start-up, so the test waits for a drawable before decoding it.
        waitUntil(() -> code.img_qr.getDrawable() != null);
        assertEquals("GC100001", code.txtCode.getText().toString());
        // The payload is the card's scan code JSON, not the bare code shown in txtCode.
        assertEquals("{\"code\":\"GC100001\"}", decodeQr(code.img_qr));
    }

    @Test
    public void historyShowsTheGiftCardAndGiftSendsItsLinkToAContactBySms() throws Exception {
        Gift gift = giftFromHistory();
        assertEquals("$50", gift.txtBalance.getText().toString());
        // The adapter's first entry comes from the fake provider above.
        assertEquals("Carla Ruiz", gift.edtTo.getAdapter().getItem(0));
        Intent sms = send(gift, "Carla Ruiz");
        // The expected link is read from Bruno's live account, so the assertion follows whatever
        // URL the server gave his card.
        String url = server.account("+52" + BRUNO).getJSONArray("cards").getJSONObject(0).getString("shareableUrl");
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // A recipient equal to the contact's name is sent by SMS to that contact's number,
        // 5533330003.
        assertEquals("sms:5533330003", sms.getDataString());
        // Expected body: the localized greeting, "!:", a newline and space, the URL, a newline,
        // then the message typed in send.
        assertEquals(gift.getString(R.string.You_got_gift_card) + "!:\n " + url + "\nEnjoy", sms.getStringExtra("sms_body"));
        // Returning RESULT_OK for the SMS intent is what switches Gift to its after-send panel
        // naming the recipient.
        shadowOf(gift).receiveResult(shadowOf(gift).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, gift.rl_after.getVisibility());
        assertEquals("Carla Ruiz", gift.txtRecipent.getText().toString());
    }

    @Test
    public void giftSendsByMailByNumberOrThroughTheChooserOnceTheUserAgrees() throws Exception {
        Gift gift = giftFromHistory();
        gift.btnSend.performClick();
        assertEquals(gift.getString(R.string.You_agree_submit), ShadowToast.getTextOfLatestToast());

        // An address with "@" goes out as a mailto SENDTO, with the link at the start of the text.
        Intent mail = send(gift, "carla@mail.example");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("carla@mail.example", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(gift.shareableUrl));

        // A bare number that is not a contact goes straight to sms with that number.
        assertEquals("sms:5544440004", send(gift, "5544440004").getDataString());

        // "Carla" is neither a full contact name, a mail address nor a number, so Gift falls back
        // to a generic ACTION_SEND whose text greets the name.
        Intent other = send(gift, "Carla");
        assertEquals(Intent.ACTION_SEND, other.getAction());
        assertTrue(other.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hi Carla" + gift.getString(R.string.You_got_gift_card)));
    }

    @Test
    public void theGiftTileOpensGiftWhichAsksForACard() throws Exception {
        Wallet w = wallet(home(this, ANA));
        w.txtGift.performClick();
        Intent g = nextStarted(w);
        assertEquals(Gift.class.getName(), g.getComponent().getClassName());
        Gift gift = Robolectric.buildActivity(Gift.class, g).setup().get();
        // Opened from the tile no card is passed, so the balance shows just the currency sign.
        assertEquals("$", gift.txtBalance.getText().toString());
        gift.edtTo.setText("carla@mail.example");
        gift.swt.setChecked(true);
        gift.btnSend.performClick();
        assertEquals(gift.getString(R.string.Invalid_Shareable_Code), ShadowToast.getTextOfLatestToast());
        // Without a card there is no shareable code, so sending stops at the toast and starts
        // nothing.
        assertNull(shadowOf(gift).getNextStartedActivity());
    }

    @Test
    public void reloadShowsTheBalanceLeftAndAGiftCodeAddsACardToTheWallet() throws Exception {
        Wallet w = wallet(home(this, ANA));
        ShadowActivity.IntentForResult r = click(w, w.txtReload);
        Reload_founds reload = Robolectric.buildActivity(Reload_founds.class, r.intent).setup().get();
        // The label joins the balance and its age as "$<amount> - as of <age>".
        assertEquals("$25.0 - as of 1d ago", reload.label_balance.getText().toString());

        ShadowActivity.IntentForResult a = click(reload, reload.btnGiftcard);
        assertEquals(Add_founds.class.getName(), a.intent.getComponent().getClassName());
        Add_founds add = Robolectric.buildActivity(Add_founds.class, a.intent).setup().get();
        add.edtCode.setText("GC200001");
        add.btnAdd.performClick();
        // Add_founds finishes on its own once the server accepts the code, so the test waits for
        // that.
        waitUntil(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Claiming copies Bruno's type "1" card into Ana's cards as her own, giving her two.
        assertEquals(2, server.account("+52" + ANA).getJSONArray("cards").length());

        // Robolectric does not pass results between separately built activities, so each result is
        // delivered by hand, first to Reload_founds, which finishes on RESULT_OK.
        shadowOf(reload).receiveResult(a.intent, Activity.RESULT_OK, null);
        assertTrue(reload.isFinishing());
        // Wallet gets whatever code Reload_founds set, and a success makes it reload its cards
        // from the server.
        shadowOf(w).receiveResult(r.intent, shadowOf(reload).getResultCode(), null);
        waitUntil(() -> w.selected.getChildCount() == 2 && !w.swipeLayout.isRefreshing());
        assertEquals("GC200001", w.selected.getChildAt(1).getTag());
    }

    @Test
    public void aCreditCardGoesToTheBillingServiceWhichAnswersUnpaid() throws Exception {
        Wallet w = wallet(home(this, ANA));
        Reload_founds reload = Robolectric.buildActivity(Reload_founds.class, click(w, w.txtReload).intent).setup().get();
        ShadowActivity.IntentForResult c = click(reload, reload.btnCreditcard);
        assertEquals(Add_Credit_card.class.getName(), c.intent.getComponent().getClassName());
        Add_Credit_card card = Robolectric.buildActivity(Add_Credit_card.class, c.intent).setup().get();
        card.btnPay.performClick();
        assertEquals(card.getString(R.string.Donot_empty_fields), ShadowToast.getTextOfLatestToast());

        card.edtNumber.setText("4111111111111111");
        card.edtExpiry.setText("12/30");
        card.edtCvv.setText("123");
        card.edtAmount.setText("20");
        card.btnPay.performClick();
        waitUntil(() -> card.txtMessage.getVisibility() == View.VISIBLE);
        // The server's unpaid answer is shown on the form, which stays open instead of finishing.
        assertEquals(card.getString(R.string.acc_payment_not_completed), card.txtMessage.getText().toString());
        assertFalse(card.isFinishing());
    }

    @Test
    public void aCardWithNoBalanceLeftDoesNotOpenItsCode() throws Exception {
        // Adds a second card to Ana's live account before the wallet loads, so the first sync
        // already includes it.
        addSpentCard(server.account("+52" + ANA));
        Wallet w = wallet(home(this, ANA));
        assertEquals(2, w.selected.getChildCount());
        assertEquals("GC100002", w.selected.getChildAt(1).getTag());
        // A tap on the spent card starts nothing and shows the Currently toast instead.
        assertNull(click(w, w.selected.getChildAt(1)));
        assertEquals(w.getString(R.string.Currently), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyWalletShowsItsEmptyPanelUntilACardIsAdded() throws Exception {
        // Emptying Ana's card list on the server before the wallet loads gives a wallet with no
        // cards.
        server.account("+52" + ANA).put("cards", new JSONArray());
        Wallet w = wallet(home(this, ANA));
        assertEquals(View.VISIBLE, w.rl_empty.getVisibility());
        assertEquals(0, w.selected.getChildCount());
        // The empty panel's image starts nothing either and shows the same Currently toast.
        assertNull(click(w, w.img_empty));
        assertEquals(w.getString(R.string.Currently), ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult r = click(w, w.txtReload);
        Reload_founds reload = Robolectric.buildActivity(Reload_founds.class, r.intent).setup().get();
        assertEquals("$0.0 - as of 1d ago", reload.label_balance.getText().toString());

        Add_founds add = Robolectric.buildActivity(Add_founds.class, click(reload, reload.btnGiftcard).intent).setup().get();
        add.edtCode.setText("GC200001");
        add.btnAdd.performClick();
        waitUntil(add::isFinishing);
        shadowOf(w).receiveResult(r.intent, Activity.RESULT_OK, null);
        // After the claim the refreshed wallet has one card, which hides the empty panel.
        waitUntil(() -> w.selected.getChildCount() == 1 && !w.swipeLayout.isRefreshing());
        assertEquals(View.GONE, w.rl_empty.getVisibility());
    }

    @Test
    public void anEmptyHistoryShowsItsEmptyPanel() throws Exception {
        // Ana's history holds no cards, so only Bruno's history shows a gift card.
        Wallet w = wallet(home(this, ANA));
        w.txtHistory.performClick();
        ShareGifcard history = Robolectric.buildActivity(ShareGifcard.class, nextStarted(w)).setup().get();
        waitUntil(() -> !history.dialogo.isShowing() && !history.swipeLayout.isRefreshing());
        assertEquals(View.VISIBLE, history.rl_empty.getVisibility());
        assertEquals(0, history.selected.getChildCount());
    }
}
