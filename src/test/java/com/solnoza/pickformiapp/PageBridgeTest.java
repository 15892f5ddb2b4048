/*
 * Exercises MainActivity's JavaScript bridges and the work its WebViewClient does around a page
 * load. It covers the TokenStoreAPI object persisting the token and user id, the contact list sent
 * on onPageFinished, device registration with the Firebase token and installation id, and the
 * routing of links in shouldOverrideUrlLoading. Each test starts its own activity on the loopback
 * middle tier and reads results through Harness, mostly as the last script evaluated in the
 * WebView.
 */
package com.solnoza.pickformiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The jobs that the page calls through the bridges, and that the page's load starts. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    private static final String URL = "http://127.0.0.1:8123/production/";

    @Test
    public void tokenStoreKeepsTokenAndUserIdUntilCleared() {
        MainActivity activity = Harness.start(Harness.intent(URL));
        // The bridge object is fetched from the shadow by its JavaScript name, the name the page
        // calls it by.
        TokenStore store = (TokenStore) shadowOf(Harness.webView(activity)).getJavascriptInterface("TokenStoreAPI");

        store.set("tok", "u1");
        assertEquals("tok", store.get());
        // A fresh activity reads the stored user id back with a trailing slash, so u1 becomes u1/.
        assertEquals("u1/", Harness.start(Harness.intent(URL)).mUserId);

        store.clear();
        // After clear, the token reads back as an empty string, not null, and a new activity's
        // user id is empty too.
        assertEquals("", store.get());
        assertEquals("", Harness.start(Harness.intent(URL)).mUserId);
    }

    /** The device's contacts: Ann (1) with two emails, Bob (2) with none. */
    public static class Contacts extends ContentProvider {
        /**
         * Any URI other than the Email content URI gets the contact list; projection, selection
         * and sort order are ignored.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                MatrixCursor emails = new MatrixCursor(new String[] {
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS});
                // Two rows for contact 1, so the test can see which email is kept; contact 2 has
                // no email row.
                emails.addRow(new Object[] {"1", "ann@home.example"});
                emails.addRow(new Object[] {"1", "ann@work.example"});
                return emails;
            }
            MatrixCursor contacts = new MatrixCursor(new String[] {
                    ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            contacts.addRow(new Object[] {"1", "Ann"});
            contacts.addRow(new Object[] {"2", "Bob"});
            return contacts;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void pageFinishedSendsTheContactsWithTheirFirstEmail() throws Exception {
        // Registers the provider under ContactsContract's authority before the activity starts, so
        // the activity's contact queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        MainActivity activity = Harness.start(Harness.intent(URL));

        // Called directly as the WebView would call it at the end of a load, because Robolectric's
        // WebView loads no page by itself.
        Harness.client(activity).onPageFinished(Harness.webView(activity), URL);

        String script = Harness.lastScript(activity);
        String prefix = "LocalContactsViewModel.setGO_Contacts(";
        assertTrue(script, script.startsWith(prefix) && script.endsWith(");"));
        // The script is the prefix, a JSON array and ");", so the array is cut out by dropping the
        // prefix and the last two characters.
        JSONArray contacts = new JSONArray(script.substring(prefix.length(), script.length() - 2));
        assertEquals(2, contacts.length());
        assertEquals("Ann", contacts.getJSONObject(0).getString("name"));
        assertEquals("[\"ann@home.example\"]", contacts.getJSONObject(0).getJSONArray("email").toString());
        assertEquals("Bob", contacts.getJSONObject(1).getString("name"));
        // A contact without emails still appears, with an empty email array.
        assertEquals(0, contacts.getJSONObject(1).getJSONArray("email").length());
    }

    @Test
    public void pageFinishedRegistersTheDevice() {
        MainActivity activity = Harness.start(Harness.intent(URL));

        Harness.client(activity).onPageFinished(Harness.webView(activity), URL);
        // Idling the main looper lets work posted during onPageFinished run before the script is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // The expected script is built from the same singletons the activity reads, as
        // setDeviceInformation(token, id, "Android").
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        String id = FirebaseInstallations.getInstance().getId().getResult();
        assertEquals("UsersViewModel.setDeviceInformation(\"" + token + "\", \"" + id + "\", \"Android\");",
                Harness.lastScript(activity));
    }

    @Test
    public void linksOpenTheDialerTheMailAppTheWebViewOrOutside() {
        MainActivity activity = Harness.start(Harness.intent(URL));
        WebViewClient client = Harness.client(activity);
        WebView webView = Harness.webView(activity);
        ShadowActivity shadow = shadowOf(activity);
        // Drops activities started during launch, so each getNextStartedActivity below sees only
        // the link just clicked.
        shadow.clearNextStartedActivities();

        // true means the app handled the link itself; tel: opens the dialer with the URI
        // unchanged.
        assertTrue(client.shouldOverrideUrlLoading(webView, Harness.request("tel:5551234")));
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, Harness.request("mailto:ann@home.example")));
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:ann@home.example", mail.getDataString());

        assertFalse(client.shouldOverrideUrlLoading(webView, Harness.request(URL + "#/decisions")));
        assertFalse(client.shouldOverrideUrlLoading(webView, Harness.request("https://auth.example/login")));
        assertNull(shadow.getNextStartedActivity());

        // Another web host is handed to an outside app with ACTION_VIEW and the same URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, Harness.request("https://news.example/story")));
        Intent outside = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://news.example/story", outside.getDataString());

        // An sms: link is also started outside, carrying the URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, Harness.request("sms:5551234")));
        assertEquals("sms:5551234", shadow.getNextStartedActivity().getDataString());
    }
}
