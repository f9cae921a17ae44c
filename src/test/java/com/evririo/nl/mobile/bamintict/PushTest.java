/*
 * Drives push registration and incoming messages against the test back-end. The token tests log in
 * and sync twice to reach the main screen. They then read two things: the back-end's record for
 * the sample user "7" through tokenOf, and the pair stored in the instance-id service's
 * preferences (last token sent and registered user id). The message tests hand RemoteMessage
 * objects to the messaging service and read what the Robolectric notification manager recorded.
 */
package com.evririo.nl.mobile.bamintict;

import static com.evririo.nl.mobile.bamintict.Backend.waitFor;
import static com.evririo.nl.mobile.bamintict.MainScreenTest.tokenOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evririo.nl.mobile.bamintict.data.User;
import com.evririo.nl.mobile.bamintict.firebase.MyFirebaseInstanceIDService;
import com.evririo.nl.mobile.bamintict.firebase.MyFirebaseMessagingService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** The push token at the notification back-end, and incoming messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Preferences where the instance-id service keeps the token and user id it last sent. The
     * tests treat an empty map as not registered.
     */
    private static SharedPreferences registered() {
        return MyFirebaseInstanceIDService.getSharedPreference(RuntimeEnvironment.getApplication());
    }

    @Test
    public void tokenIsRegisteredOnceRenewedAndRemoved() throws Exception {
        Backend.fresh();
        SyncTest.logIn();
        // The first sync ends in settings, so a second sync is needed to get the intent for the
        // main screen. The first sync's background work is drained in between.
        SyncTest.sync();
        Backend.drainAsyncTasks();
        Intent main = SyncTest.sync();
        Robolectric.buildActivity(MainActivity.class, main).setup();
        String token = FirebaseInstanceId.getInstance().getToken();
        // Opening the main screen sends the token. Both the back-end and the stored last token
        // must show it before the test goes on.
        waitFor(() -> token.equals(tokenOf("7")));
        waitFor(() -> token.equals(registered().getString(MyFirebaseInstanceIDService.KEY_LAST_TOKEN_SENT, "")));

        // the same token and user are not sent again: a fresh back-end stays empty
        Backend.fresh();
        Robolectric.buildActivity(MainActivity.class, main).setup();
        // Only waiting can show that no request went out, hence a fixed sleep instead of waitFor.
        Thread.sleep(1500);
        assertNull(tokenOf("7"));

        // a new token is sent when the push service reports it
        FirebaseInstanceId.getInstance().deleteInstanceId();
        String renewed = FirebaseInstanceId.getInstance().getToken();
        assertNotEquals(token, renewed);
        // The service callback is called directly, in place of the push service's own refresh
        // call.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        waitFor(() -> renewed.equals(tokenOf("7")));
        waitFor(() -> renewed.equals(registered().getString(MyFirebaseInstanceIDService.KEY_LAST_TOKEN_SENT, "")));

        MyFirebaseInstanceIDService.unregisterAsync(RuntimeEnvironment.getApplication());
        // Unregistering must remove the back-end record and empty the stored pair. The token
        // afterwards must also differ from the renewed one.
        waitFor(() -> tokenOf("7") == null && registered().getAll().isEmpty());
        assertNotEquals(renewed, FirebaseInstanceId.getInstance().getToken());
    }

    @Test
    public void refusedRegistrationClearsTheStoredPair() throws Exception {
        Backend.fresh();
        // A stale pair for user 5 with token "old" must be wiped once the back-end refuses user
        // 404, and no record for 404 may appear.
        registered().edit().putString(MyFirebaseInstanceIDService.KEY_REGISTERED_USER_ID, "5")
                .putString(MyFirebaseInstanceIDService.KEY_LAST_TOKEN_SENT, "old").commit();
        User.getInstance().setUserid(404);
        MyFirebaseInstanceIDService.notifyServerAsync(RuntimeEnvironment.getApplication());
        waitFor(() -> registered().getAll().isEmpty());
        assertNull(tokenOf("404"));
    }

    @Test
    public void loggedOutUserSendsNothing() throws Exception {
        Backend.fresh();
        // a request would be refused for this user and clear the pair, so the pair staying shows none went out
        registered().edit().putString(MyFirebaseInstanceIDService.KEY_LAST_TOKEN_SENT, "old").commit();
        // An id of -1 is the logged-out user in this test.
        User.getInstance().setUserid(-1);
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        // There is no event to wait for, so the test sleeps and then checks the pair is untouched.
        Thread.sleep(1000);
        assertEquals("old", registered().getString(MyFirebaseInstanceIDService.KEY_LAST_TOKEN_SENT, ""));
    }

    private static List<Notification> posted() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notifications posted so far through Robolectric's shadow of the notification
        // manager.
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void messageBecomesNotificationThatOpensDownload() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // A data-only message. The "message" value becomes the text, and the title is the app name
        // followed by ": ".
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("message", "New content"), null));

        Notification notification = posted().get(0);
        assertEquals(service.getString(R.string.app_name) + ": ",
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New content", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap intent is read back from the PendingIntent. It must open DownloadActivity and
        // carry the from-notification flag set to true.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DownloadActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra(MyFirebaseMessagingService.EXTRA_FROM_NOTIFICATION, false));
    }

    @Test
    public void notificationPayloadKeepsItsTitleAndEmptyBodiesAreDropped() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // A notification payload with an empty body posts nothing, even though a data map is
        // present.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("other", "x"),
                new RemoteMessage.Notification("Meeting", "")));
        assertTrue(posted().isEmpty());

        // With a body, the payload's own title "Meeting" is shown as the title.
        service.onMessageReceived(new RemoteMessage(Collections.<String, String>emptyMap(),
                new RemoteMessage.Notification("Meeting", "At ten")));
        assertEquals(1, posted().size());
        assertEquals("Meeting", posted().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
