/*
 * Checks MyFirebaseMessagingService: a message with a title becomes a notification whose channel
 * and icon follow that title, and tapping it opens MainActivity with the message body as
 * notificationBody. receive pushes messages through one service instance and indexes the posted
 * notifications by title. The second test launches the activity from the tap intent and checks the
 * decision title it sends to the page.
 */
package com.solnoza.pickformiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String VOTE_TITLE = "Somebody voted on a campaign you participate in!";

    /** Hands the messages to the app's push service as the push service does. */
    private static Map<String, Notification> receive(RemoteMessage... messages) {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        for (RemoteMessage message : messages) {
            service.onMessageReceived(message);
        }
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<String, Notification> byTitle = new HashMap<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Keyed by title, so two notifications with the same title would count once.
            byTitle.put(notification.extras.getString(Notification.EXTRA_TITLE), notification);
        }
        return byTitle;
    }

    private static Intent tapIntent(Notification notification) {
        // The PendingIntent's saved Intent is what Android would start on a tap.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void messagesPostNotificationsOnTheirChannels() {
        Map<String, Notification> posted = receive(
                new RemoteMessage(new RemoteMessage.Notification(VOTE_TITLE, "Vote \"Lunch\", now"), Map.of()),
                new RemoteMessage(new RemoteMessage.Notification("Ann added you", "Join \"Trip\", now"), Map.of()),
                new RemoteMessage(null, Map.of("title", "From data", "body", "Data \"Dinner\", now")),
                new RemoteMessage(null, Map.of("body", "no title")));

        // Four messages but three notifications: the message without a title posts nothing.
        assertEquals(3, posted.size());
        Notification vote = posted.get(VOTE_TITLE);
        // The VOTE_TITLE message gets the vote channel and icon, while "Ann added you" and the
        // data message get the participant channel.
        assertEquals("channelVote", vote.getChannelId());
        assertEquals(R.drawable.ic_vote, vote.getSmallIcon().getResId());
        Notification participant = posted.get("Ann added you");
        assertEquals("channelParticipant", participant.getChannelId());
        assertEquals(R.drawable.ic_add_person, participant.getSmallIcon().getResId());
        assertEquals("channelParticipant", posted.get("From data").getChannelId());

        Intent tap = tapIntent(vote);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The body travels verbatim, quotes and comma included.
        assertEquals("Vote \"Lunch\", now", tap.getStringExtra("notificationBody"));
        assertEquals("Data \"Dinner\", now", tapIntent(posted.get("From data")).getStringExtra("notificationBody"));
    }

    @Test
    public void tappedNotificationSetsTheDecisionTitleOnce() {
        Notification vote = receive(new RemoteMessage(
                new RemoteMessage.Notification(VOTE_TITLE, "Vote \"Lunch\", now"), Map.of())).get(VOTE_TITLE);
        // Starting from the saved tap Intent delivers the notificationBody extra just as the
        // notification would.
        MainActivity activity = Harness.start(tapIntent(vote));
        WebView webView = Harness.webView(activity);
        String url = shadowOf(webView).getLastLoadedUrl();

        Harness.client(activity).onPageStarted(webView, url, null);
        // The quoted part of the body, Lunch from Vote "Lunch", now, is sent when the page starts.
        assertEquals("ThinkBarViewModel.setDecisionTitle(\"Lunch\");", Harness.lastScript(activity));

        // Another script runs first so that lastScript changes; the second onPageStarted must not
        // resend the title, so it is sent only once.
        webView.evaluateJavascript("pageScript();", null);
        Harness.client(activity).onPageStarted(webView, url, null);
        assertNotEquals("ThinkBarViewModel.setDecisionTitle(\"Lunch\");", Harness.lastScript(activity));
    }
}
