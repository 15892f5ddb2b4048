/*
 * Checks that the back gesture first asks the loaded page, through the script
 * ThinkBarViewModel.clickBackButton(), and finishes the activity only when the page's answer is
 * not "navigated". pressBack does the work: it starts a fresh activity, focuses its WebView, fires
 * the top back callback, then hands the page's answer to the script's callback, and the test reads
 * isFinishing afterwards.
 */
package com.solnoza.pickformiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class BackTest {
    @Test
    public void backAsksThePageAndGoesBackUnlessItNavigated() throws Exception {
        // The answer is passed as evaluateJavascript reports it, JSON-encoded, so a string keeps
        // its quotes and a missing value is the text null.
        assertFalse(pressBack("\"navigated\"").isFinishing());
        assertTrue(pressBack("null").isFinishing());
    }

    /** Presses back through the activity's registered callback and answers the page's script. */
    @SuppressWarnings("unchecked")
    private static MainActivity pressBack(String pageAnswer) throws Exception {
        // Lets Robolectric route back presses through OnBackInvokedDispatcher, whose top callback
        // is called directly below.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        MainActivity activity = Harness.start(Harness.intent("http://127.0.0.1:8123/production/"));
        WebView webView = Harness.webView(activity);
        // Focus is set through a non-public View method by reflection, so the WebView is focused
        // before back is pressed.
        Method focus = View.class.getDeclaredMethod("handleFocusGainInternal", int.class, android.graphics.Rect.class);
        focus.setAccessible(true);
        focus.invoke(webView, View.FOCUS_DOWN, null);

        activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();

        assertEquals("ThinkBarViewModel.clickBackButton();", Harness.lastScript(activity));
        ((ValueCallback<String>) shadowOf(webView).getLastEvaluatedJavascriptCallback()).onReceiveValue(pageAnswer);
        return activity;
    }
}
