/*
 * Checks how VruxMessagingService turns data messages into notifications and how MainActivity
 * later treats those messages. deliver builds a RemoteMessage from key/value pairs and hands it to
 * a newly created service each time, so replacing a group's earlier notification cannot rely on
 * state kept in one service instance. Assertions read the app's NotificationManager and the intent
 * saved in each notification's PendingIntent. The last tests write PushNotificationsPlugin's
 * static lastMessage before launching MainActivity, to see whether the activity clears a message
 * the service already showed.
 */
package com.dravira.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VruxMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager tray = app.getSystemService(NotificationManager.class);

    private static VruxMessagingService service() {
        return Robolectric.buildService(VruxMessagingService.class).create().get();
    }

    /** Hands a message to the service as the messaging client does. */
    private static void deliver(String... pairs) {
        Bundle extras = new Bundle();
        // Arguments alternate key, value; each is stored as a string extra, the form in which data
        // messages arrive.
        for (int i = 0; i < pairs.length; i += 2) extras.putString(pairs[i], pairs[i + 1]);
        service().onMessageReceived(new RemoteMessage(extras));
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private StatusBarNotification[] shown() {
        return tray.getActiveNotifications();
    }

    private Intent tap(Notification notification) {
        // Returns the intent a tap would send, as saved by Robolectric's PendingIntent shadow.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushBecomesNotificationAndGroupReplacesIt() {
        grant();
        deliver("title", "Ana", "body", "Oi!", "url", "/app/chat#top", "group", "chat-7");
        assertEquals(1, shown().length);
        Notification n = shown()[0].getNotification();
        assertEquals("vrux_messages", n.getChannelId());
        NotificationChannel channel = tray.getNotificationChannel("vrux_messages");
        assertEquals(app.getString(R.string.default_notification_channel_id), channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals("Ana", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Oi!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Oi!", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("msg", n.category);
        assertEquals(Notification.VISIBILITY_PUBLIC, n.visibility);
        assertEquals(R.drawable.ic_stat_vrux, n.getSmallIcon().getResId());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(), tap(n).getComponent().getClassName());
        assertEquals("vrux://push?url=%2Fapp%2Fchat%23top", tap(n).getDataString());

        int id = shown()[0].getId();
        // Same group, no url: expected to reuse the notification id, so the tray still holds one
        // entry showing the new text.
        deliver("title", "Ana", "body", "Tudo bem?", "group", "chat-7");
        assertEquals(1, shown().length);
        assertEquals(id, shown()[0].getId());
        assertEquals("Tudo bem?", shown()[0].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void missingValuesFallBack() {
        grant();
        deliver("title", "", "body", "sem grupo");
        Notification n = shown()[0].getNotification();
        // With neither group nor tag, the id is expected to fall in the six-digit range 100000 to
        // 999999.
        assertTrue(shown()[0].getId() >= 100_000 && shown()[0].getId() <= 999_999);
        assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // A missing url defaults to /app.
        assertEquals("vrux://push?url=%2Fapp", tap(n).getDataString());
        // The tag stands in for a missing group, so the second message replaces the first.
        deliver("tag", "t1", "body", "1");
        deliver("tag", "t1", "body", "2");
        // Two remain: the untagged message from above and a single t1 notification, the second t1
        // having replaced the first.
        assertEquals(2, shown().length);
    }

    @Test
    public void silentOrWithoutPermissionPostsNothing() {
        // Permission is not yet granted here, so this message must post nothing.
        deliver("title", "Ana", "body", "Oi!");
        grant();
        deliver("title", "Ana", "body", "Oi!", "silent", "1");
        assertEquals(0, shown().length);
    }

    @Test
    public void tapOpensThePageOfTheMessage() {
        grant();
        deliver("body", "Oi!", "url", "/app/chat");
        // Launching from the tap intent must load START plus the message's path.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap(shown()[0].getNotification())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://localhost/app/chat", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }

    private static RemoteMessage stored(String key, String id) {
        Bundle extras = new Bundle();
        extras.putString(key, id);
        // The assignment both sets the plugin's static message and returns it for later identity
        // checks.
        return PushNotificationsPlugin.lastMessage = new RemoteMessage(extras);
    }

    @Test
    public void shownMessageIsDroppedOnceFromThePlugin() {
        grant();
        // The shown message carries both google.message_id m1 and message_id x; launching with a
        // stored m1 clears it.
        deliver("body", "Oi!", "google.message_id", "m1", "message_id", "x");
        stored("google.message_id", "m1");
        Robolectric.setupActivity(MainActivity.class);
        assertNull(PushNotificationsPlugin.lastMessage);
        // Storing m1 again survives a second launch, so each shown id is dropped only once.
        RemoteMessage again = stored("google.message_id", "m1");
        Robolectric.setupActivity(MainActivity.class);
        assertSame(again, PushNotificationsPlugin.lastMessage);

        // m2 is matched through message_id alone; a stored m3 differs and is left untouched, while
        // a stored m2 is then dropped.
        deliver("body", "Oi!", "message_id", "m2");
        RemoteMessage other = stored("message_id", "m3");
        Robolectric.setupActivity(MainActivity.class);
        assertSame(other, PushNotificationsPlugin.lastMessage);
        stored("message_id", "m2");
        Robolectric.setupActivity(MainActivity.class);
        assertNull(PushNotificationsPlugin.lastMessage);
    }

    @Test
    public void newTokenIsLogged() {
        // The refresh is expected to be logged under the VruxPush tag with text containing "token
        // refreshed".
        service().onNewToken("t0k3n");
        assertNotNull(ShadowLog.getLogsForTag("VruxPush").stream()
                .filter(log -> log.msg.contains("token refreshed")).findFirst().orElse(null));
    }
}
