/*
 * Turns incoming Firebase messages into status-bar notifications that open DownloadActivity. A
 * message with a data payload yields one notification from its "message" value under the default
 * title. A notification payload yields another from its own title and body, so a message carrying
 * both shows two.
 */
package com.evririo.nl.mobile.bamintict.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.evririo.nl.mobile.bamintict.DownloadActivity;
import com.evririo.nl.mobile.bamintict.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static final String EXTRA_FROM_NOTIFICATION = "fromnotif";

    private static final String TAG = "FirebaseMessage";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // If the data has no "message" key, get returns null and sendNotification shows
            // nothing.
            sendNotification(this, null, remoteMessage.getData().get("message"));
        }

        // Check if message contains a notification payload.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            Log.d(TAG, "Message Notification: " + notification.getTitle() + notification.getBody());
            sendNotification(this, notification.getTitle(), notification.getBody());
        }
    }

    public static void sendNotification(Context ctx,
                                         String title,
                                         String body) {
        Log.i(TAG, "Sending Notification: '" + body + "'");
        if (TextUtils.isEmpty(body)) {
            return;
        }
        if (TextUtils.isEmpty(title)) {
            // Use app name as title if no title was received.
            title = ctx.getString(R.string.app_name) + ": ";
        }

        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification opens DownloadActivity with EXTRA_FROM_NOTIFICATION set to
        // true; FLAG_ACTIVITY_NEW_TASK is needed because ctx may be a service rather than an
        // activity.
        final Intent intent = new Intent(ctx, DownloadActivity.class);
        intent.setPackage(ctx.getPackageName());
        // Mark that the activity is launched from a notification.
        intent.putExtra(EXTRA_FROM_NOTIFICATION, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose extras are replaced by the latest; with auto-cancel off, tapping
        // does not dismiss the notification.
        final PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.icon_notification)
                .setAutoCancel(false)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent);

        // The id is whole seconds since boot, so 123456 ms of uptime gives 123. Two notifications
        // in the same second share an id, and the later one replaces the earlier.
        int notificationID = (int) (SystemClock.uptimeMillis() / 1000);

        mNotificationManager.notify(notificationID, mBuilder.build());
    }
}
