/*
 * Hosts a single-page web app in a WebView and answers its requests from a /cached/ folder in
 * internal storage or from a bundled /assets/ path, using two asset loaders: one whose domain
 * carries the port and one whose domain does not. onCreate reads the configuration, starts a
 * background thread that rotates the page's console log files and uploads them, builds the loaders
 * and the cache loader, registers two JavaScript interfaces, then loads the configured URL. After
 * each page finishes, the web view client pushes device identifiers and the local contacts into
 * the page through JavaScript. The page handles back presses first, and the activity falls back to
 * its default only when the page does not report that it navigated. The auth token and user id
 * persist in private shared preferences.
 */
package com.solnoza.pickformiapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class MainActivity extends Activity {
    private final static String TAG = "ThinkBarApp";

    private final static String PREF_STORE  = "pickformiPrefs";
    private final static String PREF_AUTH_TOKEN = "authToken";
    private final static String PREF_USER_ID = "userId";

    private final static String TOKEN_STORE_API = "TokenStoreAPI";
    private final static String APP_CACHE_API = "AppCacheAPI";

    /**
     * Set by onNotificationClick and used once by onPageStarted, which passes it to the page and
     * then resets it to empty so later page loads don't send it again.
     */
    String decisionTitle = "";

    private String protocol;    // "http" or "https"
    private String host_name;   // e.g. "localhost"
    private String port;        // e.g. "" or ":9000"
    private String url;         // e.g. "http://localhost:9000/p/"
    private String url_no_port; // e.g. "http://localhost/p/"
    private String endpoint;    // e.g. "" or "/p"

    /**
     * Static and zero until onCreate sets it, so a marker logged before the first onCreate prints
     * the raw current time rather than an elapsed time.
     */
    protected static long dbg_startMillis;

    /**
     * Logs the message with the milliseconds elapsed since onCreate began, for example
     * "oc_300:+85".
     */
    public static void dbgLogMarker(String msg) {
        Log.i("dbg", msg + ":+" + (System.currentTimeMillis() - dbg_startMillis));
    }

    private WebView mWebViewPop;
    private ViewGroup mContainer;

    protected WebView mainWebView;
    protected String mAndroidId;
    protected String mIMEI;
    /**
     * Holds the stored user id plus a trailing slash, or stays empty when none is stored, so it
     * can be placed directly in front of a file name in upload URLs.
     */
    protected String mUserId;

    /**
     * Runnable that writes page console messages to timestamped files under files/logs and, on
     * each pass, PUTs every finished file to the bucket URL, deleting a file only after its
     * response has been read. mLogFileDirty means the current file has had writes since it was
     * opened, which makes the next rotation open a new file.
     */
    protected class Logger implements Runnable {
        protected static final String TAG = "Logger";
        protected int mFrequencyMSecs;
        protected String mLogBucketUrl;
        protected boolean mLogFileDirty;
        protected String mLogFileName;
        protected OutputStreamWriter mLogWriter;

        Logger(String logBucketUrl, int frequencyMSecs) {
            mLogBucketUrl = logBucketUrl;
            mFrequencyMSecs = frequencyMSecs;
            mLogFileName = "";
            // Starts dirty so the first call to newLogFile always opens a file.
            mLogFileDirty = true;
            mLogWriter = null;
        }

        public static final int LOGGER_TRAFFIC_TAG = 10000;
        /**
         * Each pass lists the directory before rotating. The file written until now therefore
         * appears in the listing under a name that no longer matches mLogFileName and is uploaded
         * in this pass, while the newly opened file is not yet in the listing.
         */
        public void run() {
            // Attributes this thread's network traffic to this tag in TrafficStats.
            TrafficStats.setThreadStatsTag(LOGGER_TRAFFIC_TAG);
            // onDestroy interrupts this thread, and SystemClock.sleep keeps the interrupt flag
            // set, so the loop ends once the current pass and its sleep are over.
            while (!Thread.currentThread().isInterrupted()) {
                File dir = new File(getFilesDir(), "logs");
                File[] files = dir.listFiles();

                // If nothing was written since the last rotation, the same writer and file name
                // are kept, so that file is skipped as current again.
                mLogWriter = newLogFile();

                for (int i = 0; files != null && i < files.length; ++i) {
                    if (files[i].getName().equals(mLogFileName)) {
                        // Upload all but the current log file.
                        continue;
                    }

                    // Zero-length files are deleted without being uploaded.
                    if (files[i].length() == 0) {
                        // Skip empty log files.
                        files[i].delete();
                        continue;
                    }

                    // mUserId already ends in a slash when it is set, so bucket "B", IMEI
                    // "generic", user "42/" and file "X.log" give "B/generic/42/X.log", and an
                    // empty user id gives "B/generic/X.log".
                    String myUrl = mLogBucketUrl + "/" + mIMEI + "/" + mUserId + files[i].getName();
                    Log.d(TAG, "Uploading file: '" + myUrl + "'");
                    HttpsURLConnection conn = null;
                    try {
                        URL url = new URL(myUrl);

                        conn = (HttpsURLConnection) url.openConnection();

                        conn.setDoInput(true);
                        conn.setDoOutput(true);

                        conn.setRequestMethod("PUT");
                        conn.setUseCaches(false);

                        OutputStream os = conn.getOutputStream();

                        int bytesRead;
                        byte[] buffer = new byte[1024];
                        try (FileInputStream fis = new FileInputStream(files[i])) {
                            // Copies the file into the request body in 1 KB chunks until read
                            // returns -1 at end of file.
                            while ((bytesRead = fis.read(buffer)) > 0) {
                                os.write(buffer, 0, bytesRead);
                            }
                        }

                        os.flush();
                        os.close();

                        // Reading the response is what completes the exchange. On an error status
                        // getInputStream throws, the file is kept, and it is tried again on the
                        // next pass.
                        try {
                            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            String line;
                            while ((line = br.readLine()) != null) {
                                Log.e(TAG, "Server Response" + line);
                            }
                            br.close();
                            if (files[i].exists()) {
                                if (files[i].delete()) {
                                    Log.i(TAG, "file Deleted :" + files[i].getPath());
                                } else {
                                    Log.e(TAG, "file not Deleted :" + files[i].getPath());
                                }
                            }
                        } catch (IOException e) {
                            // These calls only read the status that the server already returned.
                            Log.e(TAG, "Response code: " + conn.getResponseCode()
                                    + ", response message: '" + conn.getResponseMessage() + "'");
                            Log.e(TAG, "error: " + e.getMessage(), e);
                        }

                    } catch (SecurityException | IOException e) {
                        // A failure to open, write or send leaves the file in place. The loop then
                        // moves on to the next file.
                        String m = e.getMessage();
                        Log.e(TAG, m != null ? m : "null");
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
                SystemClock.sleep(mFrequencyMSecs);
            }
        }

        /**
         * Synchronized with newLogFile so the writer cannot be swapped during a write. The log
         * file is opened lazily, and the message is dropped if no file can be opened. Marking the
         * file dirty makes the next pass of run rotate to a new file.
         */
        public synchronized void addLog(String msg) {
            if (mLogWriter == null) {
                mLogWriter = newLogFile();
            }
            if (mLogWriter == null) {
                return;
            }
            try {
                mLogWriter.write(msg + "\n");
                mLogWriter.flush();
                mLogFileDirty = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the existing writer when nothing has been written since it was opened. Otherwise
         * it creates the logs directory, closes the old writer and opens a file named by the
         * current time down to milliseconds, such as "yyyyMMdd_HHmmss.SSS.log". It returns null
         * when the directory cannot be used or the file cannot be opened.
         */
        protected synchronized OutputStreamWriter newLogFile() {
            if (mLogWriter == null) {
                mLogFileDirty = true;
            }
            if (!mLogFileDirty && mLogWriter != null) {
                return mLogWriter;
            }
            // Cleared before opening, so only writes made after this point mark the new file for
            // rotation.
            mLogFileDirty = false;

            File dir = new File(getFilesDir(), "logs");

            if (dir.exists() && !dir.isDirectory()) {
                Log.e(TAG, "logs exists but is not a directory");
                return null;
            }
            if (!dir.exists()) {
                try {
                    dir.mkdir();
                } catch (SecurityException e) {
                    Log.e(TAG, "failed to create logs directory");
                    return null;
                }
            }
            SimpleDateFormat now = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS", Locale.US);
            mLogFileName = now.format(new Date()) + ".log";
            File file = new File(dir, mLogFileName);
            try {
                // Closing flushes the old file, so it is complete before run uploads it.
                if (mLogWriter != null) mLogWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If opening the new file fails below, the writer stays null, and addLog tries to open
            // a file again on its next call.
            mLogWriter = null;
            if (file.exists()) {
                Log.w(TAG, "Wierd, but log file '" + mLogFileName + "' already exists.");
            }
            try {
                FileOutputStream fos = new FileOutputStream(file);
                mLogWriter = new OutputStreamWriter(fos);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return mLogWriter;
        }
    }

    private Logger mLogger;
    private Thread mLoggerThread;

    static private final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;

    /**
     * Built in onCreate, passed to the web view client to choose between cached and bundled paths,
     * and cleared by clearAppCache.
     */
    private CacheLoader mCacheLoader = null;

    /**
     * Copies the activity's URL strings when it is constructed, so onCreate must set url and
     * url_no_port before creating it.
     */
    private class TGDWebViewClient extends WebViewClient {
        protected MainActivity mActivity;
        protected String mURL;
        protected String mURLNoPort;
        protected WebViewAssetLoader mAssetLoader;
        protected WebViewAssetLoader mAssetLoaderNoPort;
        protected CacheLoader mCacheLoader;

        /***
         *
         * @param activity
         * @param loader       WebViewAssetLoader - with port url
         * @param loaderNoPort WebViewAssetLoader - without port url
         */
        TGDWebViewClient(MainActivity activity, WebViewAssetLoader loader, WebViewAssetLoader loaderNoPort, CacheLoader cacheLoader) {
            mActivity = activity;
            mURL = mActivity.url;
            mURLNoPort = mActivity.url_no_port;
            mAssetLoader = loader;
            mAssetLoaderNoPort = loaderNoPort;
            mCacheLoader = cacheLoader;
        }

        /**
         * JSONObject.quote turns the title into an escaped JavaScript string literal, so quotes in
         * the title cannot break the script.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (decisionTitle.length() > 0) {
                String script = "ThinkBarViewModel.setDecisionTitle(" + JSONObject.quote(decisionTitle) + ");";
                mainWebView.evaluateJavascript(script, null);
                decisionTitle = "";
            }
        }

        /**
         * Runs after every page load, including reloads, so device information and contacts are
         * sent to the page each time.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            setDeviceInformation();
            LoadContacts(view);
        }

        /**
         * Does a literal, non-regex replacement of the first match only. For example, ("a/p/b",
         * "/p", "") gives "a/b". An empty find string matches at index 0, so replace is put at the
         * front.
         */
        public String replaceFirstOccurrenceOfString(String s, String find, String replace) {
            int i;
            int slen = s.length();
            int flen = find.length();

            i = s.indexOf(find);
            if (i >= 0) {
                s = s.substring(0, i) + replace + s.substring(i + flen, slen);
            }
            return s;
        }

        /**
         * Rewrites requests under the app URL to /cached/ or /assets/ paths, then passes the
         * result to the loader that matches the request's host form. The loader's response is
         * returned, or null when the loader has no handler for the path.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            dbgLogMarker("sir-enter");

            Uri url = request.getUrl();
            String frag = url.getFragment();
            String browserUrl = url.toString();

            MainActivity.dbgLogMarker("sir-for[" + browserUrl + "]");

            // Favicon requests get an image/png response with no body and are never passed to a
            // loader.
            if (browserUrl.endsWith("/favicon.ico")) {
                try {
                    WebResourceResponse response = new WebResourceResponse("image/png", null, null);

                    dbgLogMarker("sir-exit[" + browserUrl + "]");
                    return response;

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            boolean no_port = false;

            if (browserUrl.startsWith(mURL) || browserUrl.startsWith(mURLNoPort)) {
                no_port = !browserUrl.startsWith(mURL);

                // Detect if this is a request for a static resource.
                //   If so, we will redirect to either the /cached/ or the /assets/ folder.
                String resourcePath = replaceFirstOccurrenceOfString(browserUrl, mActivity.endpoint, "/");
                // Rewrites a statics request unless it already points into /assets/ or /cached/.
                // When the cache loader's ensure returns true for the path, the cached folder is
                // used, and otherwise the bundled assets folder.
                if (browserUrl.contains("/statics/")
                        && !browserUrl.contains("/assets/statics/")
                        && !browserUrl.contains("/cached/statics/")) {
                    if (mCacheLoader != null && mCacheLoader.ensure(resourcePath)) {
                        Log.i("dbg", "inserting '" + "/cached/" + "' to 'statics' request '" + browserUrl + "'");
                        url = Uri.parse(replaceFirstOccurrenceOfString(resourcePath, "/statics/", "/cached/statics/"));
                    } else {
                        Log.i("dbg", "inserting '" + "/assets/"  + "' to 'statics' request '" + browserUrl + "'");
                        url = Uri.parse(replaceFirstOccurrenceOfString(resourcePath, "/statics/", "/assets/statics/"));
                    }
                }

                // Same rule as for statics, applied to the client folder.
                if (browserUrl.contains("/client/")
                        && !browserUrl.contains("/assets/client/")
                        && !browserUrl.contains("/cached/client/")) {
                    if (mCacheLoader != null && mCacheLoader.ensure(resourcePath)) {
                        Log.i("dbg", "inserting '" + "/cached/"  + "' to 'client' request '" + browserUrl + "'");
                        url = Uri.parse(replaceFirstOccurrenceOfString(resourcePath, "/client/", "/cached/client/"));
                    } else {
                        Log.i("dbg", "inserting '" + "/assets/"  + "' to 'client' request '" + browserUrl + "'");
                        url = Uri.parse(replaceFirstOccurrenceOfString(resourcePath, "/client/", "/assets/client/"));
                    }
                }

                // The base URL, with or without a trailing slash or a hash route, is served as the
                // index page. The fragment is only logged and is not carried into the rewritten
                // URL.
                if (browserUrl.equals(mURL) || browserUrl.equals(mURL + "/") || browserUrl.startsWith(mURL + "/#")) {
                    MainActivity.dbgLogMarker("sir-bhr-enter[" + browserUrl + "]");
                    String pathWithoutEndpoint = replaceFirstOccurrenceOfString(mURL, mActivity.endpoint, "");
                    String cachePath = (pathWithoutEndpoint + "/bs-tpls.html").replaceAll("[/]+", "/").replaceAll(":/", "://");
                    String insertPath;
                    if (mCacheLoader != null && mCacheLoader.ensure(cachePath)) {
                        insertPath = pathWithoutEndpoint + "/cached/bs-tpls.html";
                        Log.i("dbg", "inserting '" + "/cached/" + "' to base html request '" + browserUrl + "'");
                    } else {
                        insertPath = pathWithoutEndpoint + "/assets/bs-tpls.html";
                        Log.i("dbg", "inserting '" + "/assets/" + "' to base html request '" + browserUrl + "'");
                    }
                    if (frag != null && !frag.isEmpty()) {
                        Log.i("dbg", "  fragment found: '" + frag + "'");
                    }
                    url = Uri.parse(insertPath);
                    MainActivity.dbgLogMarker("sir-bhr-exit[" + browserUrl + "]");
                }

                // Same index rewrite for the portless form of the base URL.
                if (browserUrl.equals(mURLNoPort) || browserUrl.equals(mURLNoPort + "/") || browserUrl.startsWith(mURLNoPort + "/#")) {
                    MainActivity.dbgLogMarker("sir-bhrnp-enter[" + browserUrl + "]");
                    String pathWithoutEndpoint = replaceFirstOccurrenceOfString(mURLNoPort, mActivity.endpoint, "");
                    String cachePath = (pathWithoutEndpoint + "/bs-tpls.html").replaceAll("[/]+", "/").replaceAll(":/", "://");
                    String insertPath;
                    if (mCacheLoader != null && mCacheLoader.ensure(cachePath)) {
                        insertPath = pathWithoutEndpoint + "/cached/bs-tpls.html";
                        Log.i("dbg", "inserting '" + "/cached/" + "' to base html request '" + browserUrl + "'");
                    } else {
                        insertPath = pathWithoutEndpoint + "/assets/bs-tpls.html";
                        Log.i("dbg", "inserting '" + "/assets/" + "' to base html request '" + browserUrl + "'");
                    }
                    if (frag != null && !frag.isEmpty()) {
                        Log.i("dbg", "  fragment found: '" + frag + "'");
                    }
                    url = Uri.parse(insertPath);
                    MainActivity.dbgLogMarker("sir-bhrnp-exit[" + browserUrl + "]");
                }
            }

            MainActivity.dbgLogMarker("sir-call-super[" + browserUrl + "]");

            WebResourceResponse response;

            // Each loader only matches its own domain, with or without the port, so the loader is
            // chosen from the form the request matched.
            response = no_port 
                    ? mAssetLoaderNoPort.shouldInterceptRequest(url)
                    : mAssetLoader.shouldInterceptRequest(url);

            dbgLogMarker("sir-exit[" + browserUrl + "]");

            return response;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String scheme = uri.getScheme();
            Intent intent;
            // tel links open the dialer, and mailto links open a mail app, instead of loading in
            // the WebView.
            if (scheme.equals("tel")) {
                intent = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(intent);
                return true;
            }
            if (scheme.equals("mailto")) {
                intent = new Intent(Intent.ACTION_VIEW, uri);
                view.getContext().startActivity(intent);
                return true;
            }

            String host = uri.getHost();

            // host_name has no port, so requests to the app's host in either form stay in the
            // WebView, and any popup WebView is removed first.
            if (host_name.equals(host)) {
                if (mWebViewPop != null) {
                    mWebViewPop.setVisibility(View.GONE);
                    mContainer.removeView(mWebViewPop);
                    mWebViewPop = null;
                }
                return false;
            }

            // These login hosts also stay inside the WebView rather than opening in an external
            // app.
            if ("m.facebook.com".equals(host) || "www.facebook.com".equals(host) || "auth.example".equals(host)) {
                return false;
            }

            // Any other URL is handed to whichever app handles ACTION_VIEW.
            intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d("onReceivedSslError", "onReceivedSslError");
        }
    }

    /**
     * Sends page console messages both to the log file and to logcat. Returning true marks each
     * message as handled.
     */
    private class TGDWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String msg = consoleMessage.message();
            if (mLogger != null) {
                // addLog adds its own newline as well, so each message is followed by a blank line
                // in the file.
                mLogger.addLog(msg + "\n");
            }
            Log.d("WebView", msg);
            return true;
        }
    }

    private final String INDEX_FILE     = "/bs-tpls.html";
    private final String ASSETS_INDEX   = "/assets" + INDEX_FILE;
    private final String CACHED_INDEX   = "/cached" + INDEX_FILE;
    /**
     * Path prefix that both asset loaders map to the files/cached directory.
     */
    private final String CACHE_ROOT     = "/cached/";

    /**
     * Order matters here: the user id is read before the logger starts, Configuration is set
     * before the URL fields are read, those fields exist before the web view client is built, and
     * the JavaScript interfaces are registered before the first loadUrl.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        dbg_startMillis = System.currentTimeMillis();
        dbgLogMarker("oc_000");
        super.onCreate(savedInstanceState);

        dbgLogMarker("oc_001");
        mAndroidId = "generic";
        mIMEI = "generic";
        mUserId = getStoredUserId();
        // The trailing slash lets the user id be used as a path segment in log upload URLs.
        if (!mUserId.isEmpty()) {
            mUserId += "/";
        }

        dbgLogMarker("oc_002");
        mLogger = new Logger(Configuration.vals().LOG_BUCKET, Configuration.vals().LOG_FREQUENCY_MSEC);

        dbgLogMarker("oc_003");
        mLoggerThread = new Thread(mLogger);

        dbgLogMarker("oc_004");
        mLoggerThread.start();

        dbgLogMarker("oc_005");
        Intent intent = getIntent();
        String middleTierUrl = intent.getStringExtra("middleTierURL");
        // Fallback used when the launching intent carries no middleTierURL extra.
        if (middleTierUrl == null) {
            middleTierUrl = "https://app.example/production/";
        }

        // Must run before the URL fields below are read from Configuration.
        Configuration.setMiddleTierURL(middleTierUrl);

        protocol     = Configuration.vals().PROTOCOL;    // "http" or "https"
        host_name    = Configuration.vals().HOST_NAME;   // e.g.  "localhost"
        port         = Configuration.vals().PORT;        // e.g.  "" or ":9000"
        url          = Configuration.url();              // e.g.  "http://localhost:9000/p/"
        url_no_port  = Configuration.urlNoPort();        // e.g.  "http://localhost/p"
        endpoint     = Configuration.endpoint();         // "" or "/p"

        dbgLogMarker("oc_020");
        // A single handler for files/cached, shared by both loaders.
        final WebViewAssetLoader.InternalStoragePathHandler cached_folder_handler =
                new WebViewAssetLoader.InternalStoragePathHandler(this, new File(getFilesDir(),"cached"));

        dbgLogMarker("oc_021");
        // The domain includes the port, so this loader matches requests in host:port form. Plain
        // http is accepted only when the configured protocol is http.
        final WebViewAssetLoader asset_loader = new WebViewAssetLoader.Builder()
                .setDomain(host_name + port)
                .setHttpAllowed(protocol.equals("http"))
                .addPathHandler(CACHE_ROOT, cached_folder_handler)
                .build();

        dbgLogMarker("oc_022");
        final WebViewAssetLoader asset_loader_no_port = new WebViewAssetLoader.Builder()
                .setDomain(host_name)
                .setHttpAllowed(protocol.equals("http"))
                .addPathHandler(CACHE_ROOT, cached_folder_handler)
                .build();

        dbgLogMarker("oc_023");
        // Resolves to the same files/cached directory that the path handler serves.
        String cfRoot = (new File(getFilesDir(), CACHE_ROOT)).toString();

        dbgLogMarker("oc_024");
        mCacheLoader = new CacheLoader(cfRoot,
                protocol + "://" + host_name + port, // .baseAssetUrl
                protocol + "://" + host_name,        // .rootAssetUrl
                endpoint);                           // .endpoint

        dbgLogMarker("oc_100");
        setContentView(R.layout.activity_main);

        dbgLogMarker("oc_110");
        mainWebView = findViewById(R.id.thinkbarWebview);
        dbgLogMarker("oc_111");
        mContainer = findViewById(R.id.webview_frame);

        dbgLogMarker("oc_150");
        WebSettings webSettings = mainWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        dbgLogMarker("oc_200");
        // Notification extras are handled only on a fresh start, not when the activity is
        // recreated. They are used only when the onNotificationClick extra equals "method" and a
        // body is present.
        if (savedInstanceState == null) {
            Bundle notification = getIntent().getExtras();
            if (notification != null) {
                String method = notification.getString("onNotificationClick");
                String args = notification.getString("notificationBody");
                if (method != null && args != null) {
                    if (method.equals("method")) {
                        onNotificationClick(args);
                    }
                }
            }
        }

        // Web content debugging is on in debug builds only.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

        mainWebView.setWebViewClient(new TGDWebViewClient(this, asset_loader, asset_loader_no_port, mCacheLoader));
        mainWebView.setWebChromeClient(new TGDWebChromeClient());

        mainWebView.setVerticalScrollBarEnabled(true);
        mainWebView.setHorizontalScrollBarEnabled(true);

        mainWebView.getSettings().setLoadWithOverviewMode(true);
        mainWebView.getSettings().setUseWideViewPort(true);

        // Registered before loadUrl so the first page can already reach them as TokenStoreAPI and
        // AppCacheAPI.
        mainWebView.addJavascriptInterface(new TokenStore(this), TOKEN_STORE_API);

        mainWebView.addJavascriptInterface(new AppCache(this), APP_CACHE_API);

        dbgLogMarker("oc_298");
        CookieManager cookieManager = CookieManager.getInstance();

        dbgLogMarker("oc_299");
        cookieManager.setAcceptThirdPartyCookies(mainWebView, true);

        dbgLogMarker("oc_300");
        mainWebView.loadUrl(url);

        dbgLogMarker("oc_301");
        // LoadContacts runs on every page finish whether or not this permission has been granted.
        // It catches any failure, so loads before a grant only log an error.
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, PERMISSIONS_REQUEST_READ_CONTACTS);
        }

        // From API 33 on, back gestures reach handleBackPress through this callback. Older
        // versions go through onBackPressed instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Enable BackInvokedCallback
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(1000, this::handleBackPress);
        }

        dbgLogMarker("oc_999");
    }

    @Override
    protected void onDestroy() {
        // Stops the upload loop after its current pass and sleep.
        mLoggerThread.interrupt();
        super.onDestroy();
    }

    /**
     * Does nothing unless the WebView has focus. evaluateJavascript returns its result as JSON, so
     * a string result arrives wrapped in double quotes, which is why the check compares against
     * "\"navigated\"". Any other result falls back to the activity's default back behavior.
     */
    private void handleBackPress() {
        if (mainWebView.isFocused()) {
            String script = "ThinkBarViewModel.clickBackButton();";
            mainWebView.evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    if (!s.equals("\"navigated\"" )) {
                        MainActivity.this.superOnBackPressed();
                    }
                }
            });
        }
    }

    // This is preserved to provide support for platforms older than ANDROID TIRAMISU (v33)
    @Override
    public void onBackPressed() {
        // On API 33 and up the registered callback has already asked the page, so this path only
        // takes the default back behavior.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            handleBackPress();
        } else {
            super.onBackPressed();
        }
    }

    // Called back when the page did not handle the back press.
    public void superOnBackPressed() {
        // Exposes Activity's default back handling to the anonymous callback in handleBackPress,
        // which cannot reach it through super itself.
        super.onBackPressed();
    }


    /**
     * Builds a JavaScript array literal by string concatenation, with each name and email escaped
     * by JSONObject.quote, and passes it to the page. A contact with no emails produces "email": [
     * ]. Any exception is logged, and in that case nothing is sent to the page.
     */
    private void LoadContacts(WebView webview) {
        List<ThinkbarContact> contacts;

        try {
            ContactsLoader contactsLoader = new ContactsLoader(getApplicationContext().getContentResolver());

            contacts = contactsLoader.LoadContacts();

            String jsScript = "LocalContactsViewModel.setGO_Contacts( [";
            String comma = "";

            for (ThinkbarContact contact : contacts) {
                jsScript += comma + "\n";
                comma = ",";
                jsScript += "  {\n";
                jsScript += "    \"name\": " + JSONObject.quote(contact.Name) + ",\n";
                jsScript += "    \"email\": [";
                String comma2 = " ";
                for (String email : contact.Email) {
                    jsScript += comma2 + JSONObject.quote(email);
                    comma2 = ",\n      ";
                }
                // If comma2 still holds its first value, no email was written, so the short
                // closing form is used.
                if (comma2.equals(" ")) {
                    jsScript += " ]\n";
                } else {
                    jsScript += "    ]\n";
                }

                jsScript += "  }";
            }
            jsScript += "\n] );";
            mainWebView.evaluateJavascript(jsScript, null);
        } catch (Exception e) {
            Log.e("LoadContacts", "Failed to load contacts", e);
        }
    }

    /**
     * On the first read of a missing key, the default is written to storage, so the key exists
     * from then on. The method returns the stored value.
     */
    protected String getStrPref(String key, String defaultValue) {
        dbgLogMarker("gsp-enter[" + key + "]");
        SharedPreferences settings = getSharedPreferences(PREF_STORE, MODE_PRIVATE);
        dbgLogMarker("gsp-got[" + key + "]");
        if (!settings.contains(key)) {
            dbgLogMarker("gsp-set-enter[" + key + "]");
            setStrPref(key, defaultValue);
            dbgLogMarker("gsp-set-exit[" + key + "]");
        }
        String rval = settings.getString(key, defaultValue);
        dbgLogMarker("gsp-set-exit[" + key + "]");
        return rval;
    }

    protected void setStrPref(String key, String value) {
        SharedPreferences settings = getSharedPreferences(PREF_STORE, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value can be read back as soon as this method
        // returns.
        editor.commit();
    }

    protected void clearStrPref(String key) {
        SharedPreferences settings = getSharedPreferences(PREF_STORE, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }

    public String getAuthToken() {
        return getStrPref(PREF_AUTH_TOKEN, "");
    }

    public String getStoredUserId() {
        return getStrPref(PREF_USER_ID, "");
    }

    public void setAuthToken(String token) {
        setStrPref(PREF_AUTH_TOKEN, token);
    }

    public void setUserId(String userId) {
        setStrPref(PREF_USER_ID, userId);
    }

    public void clearAuthToken() {
        clearStrPref(PREF_AUTH_TOKEN);
    }

    public void clearUserId() {
        clearStrPref(PREF_USER_ID);
    }

    public void clearAppCache() {
        if (mCacheLoader != null) {
            mCacheLoader.clear();
        }
    }

    /**
     * Takes the second space-separated word and drops its first character and its last two. For
     * example, the message Decision "Lunch", now gives parts[1] = "\"Lunch\"," and the title
     * Lunch.
     */
    void onNotificationClick(String message) {
        Log.d(TAG, "notification was clicked");

        String[] parts = message.split(" ");
        String title = parts[1];
        decisionTitle = title.substring(1, title.length() - 2);
    }

    void setDeviceInformation() {
        // Fetches the messaging token first and the installation id second. If either fetch fails,
        // a warning is logged and the page is not called. Task listeners run on the main thread,
        // where evaluateJavascript must be called.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();

                    String msg = getString(R.string.msg_token_fmt, token);
                    Log.d(TAG, msg);

                    FirebaseInstallations.getInstance().getId()
                        .addOnCompleteListener(task2 -> {
                            if (!task2.isSuccessful()) {
                                Log.w(TAG, "Fetching instance id failed", task2.getException());
                                return;
                            }

                            // Get the Firebase installation ID
                            String deviceId = task2.getResult();

                            String msg2 = getString(R.string.msg_id_fmt, deviceId);
                            Log.d(TAG, msg2);

                            // Calls the page with the token, the installation id and the platform
                            // name, in that order.
                            String jsScript = "UsersViewModel.setDeviceInformation(\""
                                    + token + "\", \"" + deviceId + "\", \"Android\");";
                            mainWebView.evaluateJavascript(jsScript, null);
                        });
                });
    }
}
