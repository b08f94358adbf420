package com.cynoro.fusion;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;

import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Starts the backend stand-in on the port that R.string.url_api_kure names, with the permissions
 * and the image folder that Splash_Screen leaves behind, and waits for the app's AsyncTasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    private static final AtomicInteger running = new AtomicInteger();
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
        // The app's tasks still run one after another on AsyncTask's serial executor; each is
        // counted until its background work has ended and its result is posted.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
    }

    @After
    public void stopServer() {
        waitForTasks();
        server.stop();
    }

    /**
     * Runs the main looper until every AsyncTask the app started has ended, its onPostExecute
     * (which may start the next task) included. Without it a screen's sync goes on after its test
     * and reaches the next test's fresh server, which does not know its device (its error replies
     * then fail the app's parsers).
     */
    protected static void waitForTasks() {
        waitUntil(() -> running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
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

    /** The first column of the first row the query gives in the app's database, or null. */
    protected static String stored(String sql) {
        SQLiteDatabase db = new BDKure(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return value;
    }

    /** The number of rows of a table of the app's database. */
    protected static int count(String table) {
        return Integer.parseInt(stored("SELECT COUNT(*) FROM " + table));
    }

    /** Pulls the list down: runs the refresh listener the screen gave its SwipeRefreshLayout. */
    protected static void pull(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** The next screen the activity starts, waiting for it. */
    protected static Intent nextStarted(Activity activity) {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }
}
