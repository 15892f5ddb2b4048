/*
 * A manual runner rather than a check: it starts MainActivity with the middleTierURL system
 * property and plays one page load against the activity's WebViewClient, in the order started,
 * intercepted request, finished. It prints the loaded URL, what the client served and the last
 * script sent to the page, and it asserts nothing.
 */
package com.solnoza.pickformiapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Starts the app as Android would, with the middleTierURL system property as its extra, and
 * plays the WebView for the page that it loads. Run it with -Dtest=StartApp (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws IOException {
        // Without -DmiddleTierURL the property is null and the intent carries a null extra.
        MainActivity activity = Harness.start(Harness.intent(System.getProperty("middleTierURL")));
        WebView webView = Harness.webView(activity);
        WebViewClient client = Harness.client(activity);
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("Loaded URL: " + url);

        client.onPageStarted(webView, url, null);
        WebResourceResponse response = client.shouldInterceptRequest(webView, Harness.request(url));
        // A null response and a response without a data stream are both reported as not served.
        if (response == null || response.getData() == null) {
            System.out.println("Served: nothing, the request goes to the network");
        } else {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            response.getData().transferTo(page);
            System.out.println("Served (" + response.getMimeType() + "):\n" + page);
        }
        client.onPageFinished(webView, url);
        // Lets work posted to the main looper during onPageFinished run before the last script is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("JavaScript sent to the page: " + Harness.lastScript(activity));
    }
}
