/*
 * Checks MainActivity's startup and teardown. Launch loads the middleTierURL extra in the WebView,
 * registers the TokenStoreAPI and AppCacheAPI bridges and asks for READ_CONTACTS, and destroying
 * the activity ends its logger thread. The thread is read by reflection from the private field
 * mLoggerThread, so renaming that field breaks the second test.
 */
package com.solnoza.pickformiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startLoadsTheMiddleTierAndRegistersTheBridges() {
        MainActivity activity = Harness.start(Harness.intent("http://127.0.0.1:8123/production/"));

        ShadowWebView webView = shadowOf(Harness.webView(activity));
        assertEquals("http://127.0.0.1:8123/production/", webView.getLastLoadedUrl());
        assertTrue(webView.getJavascriptInterface("TokenStoreAPI") instanceof TokenStore);
        assertTrue(webView.getJavascriptInterface("AppCacheAPI") instanceof AppCache);
        // Only the first entry of the last permission request is checked, so READ_CONTACTS must
        // come first in it.
        assertEquals(Manifest.permission.READ_CONTACTS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void destroyStopsTheLoggerThread() throws Exception {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, Harness.intent("http://127.0.0.1:8123/production/")).setup();
        Field field = MainActivity.class.getDeclaredField("mLoggerThread");
        field.setAccessible(true);
        Thread logger = (Thread) field.get(controller.get());
        assertTrue(logger.isAlive());

        controller.destroy();
        // Waits at most 5 seconds for the thread to end after destroy; join returns as soon as it
        // exits.
        logger.join(5000);
        assertFalse(logger.isAlive());
    }
}
