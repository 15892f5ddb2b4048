package com.solnoza.pickformiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startLoadsTheMiddleTierAndRegistersTheBridges() {
        MainActivity activity = Harness.start(Harness.intent("http://127.0.0.1:8123/production/"));

        ShadowWebView webView = shadowOf(Harness.webView(activity));
        assertEquals("http://127.0.0.1:8123/production/", webView.getLastLoadedUrl());
        assertTrue(webView.getJavascriptInterface("TokenStoreAPI") instanceof TokenStore);
        assertTrue(webView.getJavascriptInterface("AppCacheAPI") instanceof AppCache);
        assertEquals(Manifest.permission.READ_CONTACTS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
