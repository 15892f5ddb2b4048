package com.solnoza.pickformiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.ConsoleMessage;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
// The JDK's own TLS serves and trusts the test bucket; Robolectric's Conscrypt cannot run its server.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LogUploadTest {
    /** The log bucket on loopback, over HTTPS with the test's own certificate, which the JVM trusts. */
    private static HttpsServer bucket(List<String> uploads) throws Exception {
        // Password of the bundled bucket.p12 store; the same array opens the store and unlocks its
        // key.
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = LogUploadTest.class.getResourceAsStream("/bucket.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The key store doubles as the trust store, so the client trusts the server's own
        // certificate.
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // Changes the JVM-wide default for later HttpsURLConnections, so a Logger opening one
        // accepts this certificate; the setting outlives this test.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Port 0 lets the OS pick a free port, which the test reads back through getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            uploads.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
            byte[] reply = "stored".getBytes(StandardCharsets.UTF_8);
            // Every request gets 200 with the same reply, whatever it carried.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void consoleLinesAreLoggedAndUploadedToTheBucket() throws Exception {
        // The upload path takes its user segment from this preference, as the expected
        // /generic/u7/ shows; commit writes it before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("pickformiPrefs", Context.MODE_PRIVATE)
                .edit().putString("userId", "u7").commit();
        MainActivity activity = Harness.start(Harness.intent("http://127.0.0.1:8123/production/"));

        // Fed straight to the chrome client as the WebView would deliver a console call; the log
        // file's name is not known, so the loop below finds it by its content.
        shadowOf(Harness.webView(activity)).getWebChromeClient()
                .onConsoleMessage(new ConsoleMessage("hello bucket", "app.js", 1, ConsoleMessage.MessageLevel.LOG));
        File logs = new File(activity.getFilesDir(), "logs");
        File logged = null;
        // listFiles gives null when the logs folder does not exist, which fails the test here.
        for (File file : logs.listFiles()) {
            if (new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("hello bucket")) {
                logged = file;
            }
        }
        assertTrue(logged != null);
        // An empty file checks that the uploader also removes files that have nothing to send.
        File empty = new File(logs, "empty.log");
        assertTrue(empty.createNewFile());

        // A copy-on-write list, because the server's handler thread adds entries while the test
        // thread later reads them.
        List<String> uploads = new CopyOnWriteArrayList<>();
        HttpsServer server = bucket(uploads);
        // Logger is an inner Runnable, so it is built on this activity; the bucket URL carries
        // only scheme, host and port. The thread is a daemon, so a Logger that keeps running
        // cannot hold the JVM open.
        Thread uploader = new Thread(activity.new Logger("https://127.0.0.1:" + server.getAddress().getPort(), 0));
        uploader.setDaemon(true);
        uploader.start();
        // Polls up to 100 times at 100 ms, about 10 seconds, and stops as soon as both files are
        // gone.
        for (int i = 0; i < 100 && (logged.exists() || empty.exists()); i++) {
            Thread.sleep(100);
        }
        server.stop(0);

        assertFalse(logged.exists());
        assertFalse(empty.exists());
        // Only one PUT arrives because the empty file is not sent; its body is the logged line
        // followed by two newlines.
        assertEquals(List.of("PUT /generic/u7/" + logged.getName() + " hello bucket\n\n"), uploads);
    }
}
