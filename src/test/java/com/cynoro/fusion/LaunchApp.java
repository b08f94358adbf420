/*
 * Only prints and asserts nothing, so it fails only when a step throws, for instance when the
 * splash has started no screen by the end of the wait.
 */
package com.cynoro.fusion;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app from its launcher screen in Robolectric (the README's start command):
 * Splash_Screen with the storage permission granted, its delay passed, then the screen it opens,
 * and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // Granted before the splash is built, so its setup already sees the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Splash_Screen splash = Robolectric.buildActivity(Splash_Screen.class).setup().get();
        System.out.println("Started: " + splash.getClass().getSimpleName());
        // Advances the main looper by three seconds, running whatever the splash posted within
        // that delay.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        String name = next.getComponent().getClassName();
        System.out.println("Opened: " + name);
        // The class to build is looked up by name from the started intent, and that intent is
        // passed to it.
        Activity screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next).setup().get();
        printTexts(screen.getWindow().getDecorView());
    }

    /**
     * Walks the tree depth first, skipping each view that is not VISIBLE along with its whole
     * subtree, and prints every TextView whose text is not empty.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  shows: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
