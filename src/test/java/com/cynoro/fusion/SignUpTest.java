/*
 * Drives sign-up and sign-in through the app's screens against the server ServerTestBase starts.
 * Verify_device takes the phone, PinNumber takes the PIN the server recorded for that number, and
 * then Account follows for a new phone or home for a known one. The static helpers each build one
 * screen with Robolectric, type into it, click, and return either the next intent or the screen,
 * so a test chains them in the order the app shows them. Results are checked in three places:
 * toasts and started activities, the app's SQLite rows through stored and count, and the account
 * the server kept under the digits prefixed with "+52".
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
import android.net.Uri;
import android.widget.EditText;
import android.widget.Switch;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class SignUpTest extends ServerTestBase {
    /**
     * NEW_PHONE leads to the Account screen after the PIN, while KNOWN_PHONE goes straight to home
     * through signIn.
     */
    static final String NEW_PHONE = "5599887766";
    static final String KNOWN_PHONE = "5511110001";

    /** Verify_device with the phone typed; returns what it started. */
    static Intent verify(String digits) {
        Verify_device verify = Robolectric.buildActivity(Verify_device.class).setup().get();
        ((EditText) verify.findViewById(R.id.edtPhone)).setText(digits);
        verify.findViewById(R.id.BtnPhone).performClick();
        // The phone check can finish off the main thread, so nextStarted polls the looper until
        // the next intent appears instead of reading it at once, when it could still be null.
        return nextStarted(verify);
    }

    /** PinNumber with the PIN typed; returns the screen. */
    static PinNumber enterPin(Intent pinIntent, String pin) {
        PinNumber screen = Robolectric.buildActivity(PinNumber.class, pinIntent).setup().get();
        ((EditText) screen.findViewById(R.id.edtPin)).setText(pin);
        screen.findViewById(R.id.BtnPin).performClick();
        // The screen is returned without waiting, so a caller can either wait for an error toast
        // or call nextStarted for the screen that follows a right PIN.
        return screen;
    }

    /** Opens home from the intent and waits until the member card shows the stored name. */
    static MainKure openHome(Intent home, String name) {
        assertEquals(MainKure.class.getName(), home.getComponent().getClassName());
        MainKure main = Robolectric.buildActivity(MainKure.class, home).setup().get();
        // FotoUsuario is only non-null once the member card has loaded, and only then is firstname
        // compared with the stored name.
        waitUntil(() -> main.FotoUsuario != null);
        assertEquals(name, main.firstname);
        return main;
    }

    /** Picks a photo through the cropper replacement and hands its result to the screen. */
    static void cropPhoto(Activity screen) throws Exception {
        // The caller must first click the photo area so that the screen has started the cropper
        // for a result; this takes that request from the queue.
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // The cropper in turn asks for an image. It is answered with a file Uri of a 60 by 40 PNG
        // written to a temporary file.
        ShadowActivity.IntentForResult pick = shadowOf(cropper).getNextStartedActivityForResult();
        File photo = File.createTempFile("photo", ".png");
        Bitmap bmp = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Cropping ends asynchronously, so the cropper's result code and intent are read only
        // after it is finishing.
        waitUntil(cropper::isFinishing);
        // The crop intent is still queued among the screen's started activities. Clearing it stops
        // the caller's later nextStarted from returning it instead of the intent for home.
        shadowOf(screen).clearNextStartedActivities();
        shadowOf(screen).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /**
     * Fills all three fields and checks the agreement switch but does not submit, so a test can
     * change a field before clicking btnSubmit.
     */
    static Account fillAccount(Intent accountIntent, String first, String last, String mail) {
        assertEquals(Account.class.getName(), accountIntent.getComponent().getClassName());
        Account account = Robolectric.buildActivity(Account.class, accountIntent).setup().get();
        ((EditText) account.findViewById(R.id.edtfirst)).setText(first);
        ((EditText) account.findViewById(R.id.edtlast)).setText(last);
        ((EditText) account.findViewById(R.id.edtmail)).setText(mail);
        ((Switch) account.findViewById(R.id.switchAgree)).setChecked(true);
        return account;
    }

    @Test
    public void newPhoneSetsUpTheAccountWithAPhotoAndOpensHome() throws Exception {
        Intent pinIntent = verify(NEW_PHONE);
        assertEquals(PinNumber.class.getName(), pinIntent.getComponent().getClassName());
        PinNumber pin = enterPin(pinIntent, server.lastPin("+52" + NEW_PHONE));
        Account account = fillAccount(nextStarted(pin), "Maria", "Perez", "maria@mail.example");
        account.findViewById(R.id.RL_img_account).performClick();
        cropPhoto(account);
        account.findViewById(R.id.btnSubmit).performClick();
        Intent home = nextStarted(account);

        // The new user row is stored with ID 1, and exactly one device session row is stored.
        assertEquals("Maria", stored("SELECT FirstName FROM TablaDatosUser WHERE ID=1"));
        assertEquals(1, count("TablaDatosSessionDevice"));
        // A non-empty imageUrl on the server's account shows the cropped photo was uploaded with
        // the form.
        assertFalse(server.account("+52" + NEW_PHONE).optString("imageUrl").isEmpty());
        openHome(home, "Maria");
    }

    @Test
    public void knownPhoneLoadsItsAccountAndOpensHome() {
        Intent home = signIn(KNOWN_PHONE);
        assertEquals("Ana", stored("SELECT FirstName FROM TablaDatosUser WHERE ID=1"));
        assertEquals(1, count("TablaDatosSessionDevice"));
        openHome(home, "Ana");
    }

    @Test
    public void verifyRefusesAnEmptyAndAnInvalidPhone() {
        Verify_device verify = Robolectric.buildActivity(Verify_device.class).setup().get();
        verify.findViewById(R.id.BtnPhone).performClick();
        // The empty-field toast is read at once because it is raised without waiting. The
        // invalid-phone toast comes later, so the next check waits for it.
        assertEquals(verify.getString(R.string.Donot_empty_fields), ShadowToast.getTextOfLatestToast());

        ((EditText) verify.findViewById(R.id.edtPhone)).setText("55-abc");
        verify.findViewById(R.id.BtnPhone).performClick();
        waitUntil(() -> verify.getString(R.string.Invalid_phone_number).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(verify).getNextStartedActivity());
    }

    @Test
    public void aWrongPinStoresNoDevice() {
        // Picks a PIN that must differ from the recorded one: "0000", or "1111" if "0000" is the
        // real PIN.
        PinNumber pin = enterPin(verify(NEW_PHONE), "0000".equals(server.lastPin("+52" + NEW_PHONE)) ? "1111" : "0000");
        waitUntil(() -> pin.getString(R.string.There_unexpected_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(pin).getNextStartedActivity());
        // A refused PIN leaves no session row in the app's database.
        assertEquals(0, count("TablaDatosSessionDevice"));
    }

    @Test
    public void accountRefusesAnEmptyNameAndABadEmail() {
        PinNumber pin = enterPin(verify(NEW_PHONE), server.lastPin("+52" + NEW_PHONE));
        Account account = fillAccount(nextStarted(pin), "", "Perez", "maria@mail.example");
        account.findViewById(R.id.btnSubmit).performClick();
        assertEquals(account.getString(R.string.Donot_empty_fields), ShadowToast.getTextOfLatestToast());

        ((EditText) account.findViewById(R.id.edtfirst)).setText("Maria");
        ((EditText) account.findViewById(R.id.edtmail)).setText("maria.mail.example");
        account.findViewById(R.id.btnSubmit).performClick();
        assertEquals(account.getString(R.string.Provide_valid_email), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(account).getNextStartedActivity());
        // Neither refused submission reaches the server: it either has no account for the phone or
        // one with no first name.
        assertTrue(server.account("+52" + NEW_PHONE) == null || server.account("+52" + NEW_PHONE).optString("firstName").isEmpty());
    }
}
