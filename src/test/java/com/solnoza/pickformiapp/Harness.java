/*
 * Shared helpers that build the launch intent with the middleTierURL extra and run MainActivity
 * through Robolectric's full setup. They then reach into the shadow of its WebView to read the
 * installed client and the last evaluated script, and they fake main-frame requests. Callers start
 * an activity first and then pass it to the other helpers.
 */
package com.solnoza.pickformiapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Starts MainActivity as Android does and plays the WebView's part for a test. */
final class Harness {
    private Harness() {
    }

    static Intent intent(String middleTierURL) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("middleTierURL", middleTierURL);
    }

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.thinkbarWebview);
    }

    static WebViewClient client(MainActivity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    static String lastScript(MainActivity activity) {
        // Only the most recent evaluateJavascript call is kept, so tests read it straight after
        // the action under test.
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    /**
     * Only the URL varies: every request is a main-frame GET without redirect, gesture or headers.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
