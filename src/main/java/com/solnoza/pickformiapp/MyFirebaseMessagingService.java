/*
 * Turns each incoming Firebase push message into a system notification that opens MainActivity
 * when tapped. onMessageReceived takes the title and body from the notification payload, or from
 * the data payload when there is none. It makes sure both channels exist and then picks one by an
 * exact title match. Each sender builds a tap intent carrying the body and posts under a random ID
 * from getRequestCode, so new notifications do not replace earlier ones.
 */
package com.solnoza.pickformiapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Channel IDs shared by createNotificationChannels and the two builders; a builder whose ID
     * matches no created channel would post to a channel that does not exist.
     */
    public static final String Channel_Vote_ID = "channelVote";
    public static final String Channel_Participant_ID = "channelParticipant";

    @Override
    public void onNewToken(final String token) {
        super.onNewToken(token);

        Log.d("Logger", "Refreshed token received");
    }

    /**
     * Runs for each incoming message; a payload with no title ends without posting anything.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String title = null;
        String body = null;

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if(null != notification) {
            body = notification.getBody();
            title = notification.getTitle();
        } else {
            Log.d("Logger", "Uh oh, notification is NULL! Bailing out...");

            // Fall back to the data payload
            Map<String, String> data = remoteMessage.getData();
            // With the data fallback, a missing "title" or "body" key yields null; a null body
            // still posts, but a null title stops below.
            if (data == null) {
                return;
            }
            title = data.get("title");
            body = data.get("body");
        }

        Log.d("Logger", "Message Notification Title: " + (title != null? title : "NULL"));
        Log.d("Logger", "Message Notification Body: " +  (body != null? body : "NULL"));



        // Channels are created on every message, before posting, so they exist even on the first
        // message after install.
        createNotificationChannels();

        // Make sure the title isn't null
        if(null == title) {
            Log.d("Logger", "Uh oh, notification.title is NULL! Bailing out...");
            return;
        }

        // Check to see if this is a vote notification or not.  If it is, then send it out on the
        // Vote notification channel.  If it isn't, send it out on the participant notification channel.
        if(title.equals("Somebody voted on a campaign you participate in!")) {
            // Only this exact, case-sensitive title goes to the vote channel; any other title,
            // empty text included, goes to the participant channel.
            sendNotificationOnVoteChannel(title, body);
        } else {
            sendNotificationOnParticipantChannel(title, body);
        }


    }


    /**
     * Send out a notification on the Vote Channel
     */
    private void sendNotificationOnVoteChannel(String title, String body) {

        Intent intent = new Intent(this, MainActivity.class);

        // MainActivity receives these extras; CLEAR_TOP brings an existing instance to the front
        // and closes activities above it.
        intent.putExtra("onNotificationClick", "method");
        intent.putExtra("notificationBody", body);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A random request code keeps this PendingIntent distinct from those of other pending
        // notifications, so their body extras are not merged; ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,getRequestCode(),intent, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_MUTABLE);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,Channel_Vote_ID)
                .setSmallIcon(R.drawable.ic_vote)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification ID comes from a second random draw, separate from the request code; two
        // notifications share an ID only if their draws match, and then the later one replaces the
        // earlier.
        notificationManager.notify(getRequestCode(),builder.build());
    }

    /**
     * Send out a notification on the Participant channel
     */
    private void sendNotificationOnParticipantChannel(String title, String body) {

        Intent intent = new Intent(this, MainActivity.class);

        intent.putExtra("onNotificationClick", "method");
        intent.putExtra("notificationBody", body);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Same steps as the vote sender; only the channel ID and small icon differ.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,getRequestCode(),intent, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_MUTABLE);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,Channel_Participant_ID)
                .setSmallIcon(R.drawable.ic_add_person)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(getRequestCode(),builder.build());
    }


    private static int getRequestCode() {
        Random random = new Random();

        // nextInt(900000) gives 0 to 899999, so results run from 100 to 900099; e.g. a draw of 42
        // returns 142.
        return random.nextInt(900000) + 100;
    }


    /**
     * Create the notification channels, if needed
     */
    private void createNotificationChannels() {
        // IMPORTANCE_HIGH lets notifications on these channels make sound and show as heads-up
        // alerts.
        NotificationChannel notificationChannelVote = new NotificationChannel(Channel_Vote_ID,"Channel Vote ", NotificationManager.IMPORTANCE_HIGH);
        notificationChannelVote.setDescription("This is Chanel Vote");

        NotificationChannel notificationChannelParticipant = new NotificationChannel(Channel_Participant_ID,"Channel Participant", NotificationManager.IMPORTANCE_HIGH);
        notificationChannelParticipant.setDescription("This is Chanel Participant");

        NotificationManager notificationManager = getSystemService(NotificationManager.class);

        // Creating a channel whose ID already exists adds no second channel, so repeating this per
        // message is allowed.
        notificationManager.createNotificationChannel(notificationChannelVote);
        notificationManager.createNotificationChannel(notificationChannelParticipant);
    }


}
