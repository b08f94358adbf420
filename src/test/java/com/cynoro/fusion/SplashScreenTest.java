/*
 * Checks where Splash_Screen goes once its delay has passed, with only the storage permission
 * granted and no server running. startSplash builds the screen, then moves the paused main
 * looper's clock forward 3000 ms so that the delayed start fires, and reads the intent it started.
 * The tests vary only what comes before that: an empty database, a back press with the screen
 * destroyed, or a stored user row.
 */
package com.cynoro.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.cynoro.libraries.fusion.BDKure;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private Intent startSplash() {
        Splash_Screen splash = Robolectric.buildActivity(Splash_Screen.class).setup().get();
        // Advancing 3000 ms lets the delayed start run. Without it getNextStartedActivity would
        // still return null.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void withoutSessionOpensVerifyDeviceAndMakesTheImageFolder() {
        Intent next = startSplash();
        assertEquals(Verify_device.class.getName(), next.getComponent().getClassName());
        // The image folder is made under external storage even when no session exists.
        assertTrue(new File(Environment.getExternalStorageDirectory() + "/Fusion/imgs").isDirectory());
    }

    @Test
    public void backWithinTheDelayOpensNothing() {
        ActivityController<Splash_Screen> splash = Robolectric.buildActivity(Splash_Screen.class).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // Back is pressed and the activity destroyed before the clock moves, so the delayed start
        // finds nothing to open.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void withStoredUserOpensMainKure() {
        SQLiteDatabase db = new BDKure(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // A row holding only ID 1 in TablaDatosUser is enough to send the splash to MainKure.
        db.execSQL("INSERT INTO TablaDatosUser (ID) VALUES (1)");
        db.close();
        Intent next = startSplash();
        assertEquals(MainKure.class.getName(), next.getComponent().getClassName());
    }
}
