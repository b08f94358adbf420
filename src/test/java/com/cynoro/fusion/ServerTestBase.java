package com.cynoro.fusion;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.EditText;

import com.cynoro.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Starts the backend stand-in on the port that R.string.url_api_kure names, with the permissions
 * and the image folder that Splash_Screen leaves behind, and waits for the app's AsyncTasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.ACCESS_FINE_LOCATION);
        new File(Environment.getExternalStorageDirectory()
                + RuntimeEnvironment.getApplication().getString(R.string.resources_kure)
                + RuntimeEnvironment.getApplication().getString(R.string.path_imgs)).mkdirs();
        server = StubServer.start(8089);
    }

    @After
    public void stopServer() {
        waitForTasks();
        server.stop();
    }

    /**
     * Runs the main looper until no AsyncTask of the app is queued or running any more. Without
     * it a screen's sync goes on after its test and reaches the next test's fresh server, which
     * does not know its device (its error replies then fail the app's parsers).
     */
    protected static void waitForTasks() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] idle = {0};
        waitUntil(() -> (idle[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? idle[0] + 1 : 0) > 2);
    }

    /** Runs the main looper until the condition holds; the app's AsyncTasks work on real threads. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Signs a member the server knows in through the app's own screens (Verify_device, then
     * PinNumber with the PIN the server made), so the device keys and the user row are stored as
     * the app stores them. Returns the intent PinNumber opened home with.
     */
    protected Intent signIn(String digits) {
        Verify_device verify = Robolectric.buildActivity(Verify_device.class).setup().get();
        ((EditText) verify.findViewById(R.id.edtPhone)).setText(digits);
        verify.findViewById(R.id.BtnPhone).performClick();
        Intent pinIntent = nextStarted(verify);
        PinNumber pin = Robolectric.buildActivity(PinNumber.class, pinIntent).setup().get();
        ((EditText) pin.findViewById(R.id.edtPin)).setText(server.lastPin("+52" + digits));
        pin.findViewById(R.id.BtnPin).performClick();
        return nextStarted(pin);
    }

    /** The next screen the activity starts, waiting for it. */
    protected static Intent nextStarted(Activity activity) {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }
}
