/*
 * Tests MainActivity's page cache. shouldInterceptRequest downloads the page, its CSS and its
 * script from a local middle tier once, stores them under files/cached and serves later requests
 * from disk, while a broken download is not stored. startMiddleTier runs an HTTP server on
 * loopback before each test and logs every path with its user-is-bundled header; stopMiddleTier
 * shuts it down. Further tests cover AppCacheAPI clearing the cache, CacheLoader refusing foreign
 * URLs and escaping paths, and Configuration splitting the middle tier URL.
 */
package com.solnoza.pickformiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageCacheTest {
    private static final String PAGE = "<html><link href=\"statics/app.css\"><script src=\"client/app.js\"></script></html>";
    private static final String CSS = "body { margin: 0; }";
    private static final String JS = "console.log('client');";

    private HttpServer server;
    /**
     * One entry per request that reaches the server, as the path, a space and the user-is-bundled
     * header value.
     */
    private final List<String> requests = new ArrayList<>();

    @Before
    public void startMiddleTier() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("user-is-bundled"));
            // Paths ending in the CSS or script name get those bodies; every other path, the page
            // included, gets PAGE.
            String body = path.endsWith("/statics/app.css") ? CSS : path.endsWith("/client/app.js") ? JS : PAGE;
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A response length of 0 selects chunked transfer, so throwing after the first chunk
            // leaves the client with a body that ends mid-stream.
            if (path.endsWith("/broken.css")) {
                // The connection drops after part of the body.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(bytes);
                exchange.getResponseBody().flush();
                throw new IOException("connection dropped");
            }
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stopMiddleTier() {
        server.stop(0);
    }

    private String middleTier(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Returns the body the client serves, or null when the client returns no response and the
     * WebView would fetch the URL itself.
     */
    private static String serve(MainActivity activity, String url) throws IOException {
        WebResourceResponse response = Harness.client(activity).shouldInterceptRequest(Harness.webView(activity), Harness.request(url));
        return response == null ? null : new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void pagesAreDownloadedOnceAndServedFromTheCache() throws IOException {
        // The default middle tier's path, served on loopback.
        MainActivity first = Harness.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Only the path of the URL that this activity loaded is kept, and it is placed on the
        // loopback server's host and port.
        String path = URI.create(shadowOf(Harness.webView(first)).getLastLoadedUrl()).getPath();
        String url = middleTier(path);
        MainActivity activity = Harness.start(Harness.intent(url));
        // Resolved against the page URL, as the page's relative href and src would be.
        String css = URI.create(url).resolve("statics/app.css").toString();
        String js = URI.create(url).resolve("client/app.js").toString();

        // Two rounds over the same three URLs; the second round must come from disk, which the
        // count of 3 requests below confirms.
        for (int i = 0; i < 2; i++) {
            assertEquals(PAGE, serve(activity, url));
            assertEquals(CSS, serve(activity, css));
            assertEquals(JS, serve(activity, js));
        }
        assertEquals(3, requests.size());
        for (String request : requests) {
            // Each download sends the header user-is-bundled with the value bundled.
            assertTrue(request, request.endsWith(" bundled"));
        }
        File cached = new File(activity.getFilesDir(), "cached");
        // The page itself is stored as bs-tpls.html, and the assets keep their paths relative to
        // the page's folder.
        assertTrue(new File(cached, "bs-tpls.html").isFile());
        assertTrue(new File(cached, "statics/app.css").isFile());
        assertTrue(new File(cached, "client/app.js").isFile());
        // A download cut short gives null and leaves no partial file behind.
        assertNull(serve(activity, URI.create(url).resolve("statics/broken.css").toString()));
        assertFalse(new File(cached, "statics/broken.css").exists());

        // favicon.ico at the server root gets a PNG response with no data instead of null.
        WebResourceResponse favicon = Harness.client(activity)
                .shouldInterceptRequest(Harness.webView(activity), Harness.request(middleTier("/favicon.ico")));
        assertEquals("image/png", favicon.getMimeType());
        assertNull(favicon.getData());

        // With the server down, an uncached URL gives null, leaving the fetch to the WebView.
        server.stop(0);
        assertNull(serve(activity, URI.create(url).resolve("client/other.js").toString()));
    }

    @Test
    public void appCacheClearDeletesTheCache() throws IOException {
        MainActivity activity = Harness.start(Harness.intent(middleTier("/production/")));
        String css = middleTier("/production/statics/app.css");
        assertEquals(CSS, serve(activity, css));

        AppCache appCache = (AppCache) shadowOf(Harness.webView(activity)).getJavascriptInterface("AppCacheAPI");
        // clear removes the whole cached folder, so the next serve downloads again and the server
        // sees two requests in all.
        appCache.clear();

        assertFalse(new File(activity.getFilesDir(), "cached").exists());
        assertEquals(CSS, serve(activity, css));
        assertEquals(2, requests.size());
    }

    @Test
    public void cacheLoaderRefusesUrlsOutsideItsBaseAndPathsOutsideItsRoot() throws IOException {
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cached");
        // The base is the loopback server with no path, so a URL on another host lies outside it.
        CacheLoader loader = new CacheLoader(root.toString(), middleTier(""), "http://127.0.0.1", "/production/");

        assertFalse(loader.ensure("https://other.example/statics/app.css"));
        assertNull(loader.read("https://other.example/statics/app.css"));
        // A path that climbs out with .. is refused, and the empty request list below shows
        // nothing was downloaded for either refusal.
        assertFalse(loader.ensure(middleTier("/../outside.css")));
        assertTrue(requests.isEmpty());
    }

    @Test
    public void configurationTakesTheMiddleTierWithAndWithoutPort() {
        // Configuration is called statically, so this setting is shared by the whole test JVM and
        // replaces any earlier one.
        Configuration.setMiddleTierURL("http://127.0.0.1:8080/production/");
        ConfigSettings withPort = Configuration.vals();
        assertEquals("http", withPort.PROTOCOL);
        assertEquals("127.0.0.1", withPort.HOST_NAME);
        // PORT keeps its colon, so url() joins PROTOCOL, ://, HOST_NAME, PORT and SUB_PATH, and
        // urlNoPort() leaves PORT out; a URL without a port gives an empty PORT.
        assertEquals(":8080", withPort.PORT);
        assertEquals("/production/", withPort.SUB_PATH);
        assertEquals("http://127.0.0.1:8080/production/", Configuration.url());
        assertEquals("http://127.0.0.1/production/", Configuration.urlNoPort());

        Configuration.setMiddleTierURL("https://app.example/test/");
        assertEquals("", Configuration.vals().PORT);
        assertEquals("https://app.example/test/", Configuration.url());
    }
}
