package com.dravira.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives Vrux's FCM messages and builds the tray notification from the {@code data} payload.
 *
 * <p>Messages with {@code silent == "1"} stay invisible.
 *
 * <p>The tap opens a deep link {@code vrux://push?url=<path>} which is handled by
 * {@code MainActivity.handlePushDeepLink}.
 */
public class VruxMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL_MESSAGES = "vrux_messages";
    /**
     * Splits the id space: grouped ids fall in 0..99999 and ungrouped ids in 100000..999999, so
     * the two kinds never replace each other.
     */
    private static final int UNGROUPED_ID_FLOOR = 100_000;

    /**
     * Written here when a message arrives, and read and cleared from MainActivity. volatile makes
     * each write visible to readers on other threads.
     */
    static volatile String lastHandledMessageId;

    /** Returns true, once, if the given id is the one of the last message shown by this service. */
    public static boolean consumeDuplicate(String fcmMessageId) {
        // A null id never matches, so messages carrying neither id key are never dropped.
        if (fcmMessageId == null || !fcmMessageId.equals(lastHandledMessageId)) return false;
        // Clearing makes the match one-shot: a second call with the same id returns false.
        lastHandledMessageId = null;
        return true;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Silent messages return before the id is recorded, so they are never treated as
        // duplicates.
        if ("1".equals(data.get("silent"))) return;

        // Empty or missing values fall back: the title to app_name, the body to an empty string,
        // the url to "/app", and the group to the tag and then to empty.
        String title = firstNonEmpty(data.get("title"), getString(R.string.app_name));
        String body = firstNonEmpty(data.get("body"), "");
        String url = firstNonEmpty(data.get("url"), "/app");
        String group = firstNonEmpty(data.get("group"), firstNonEmpty(data.get("tag"), ""));

        // Runs before each build, so the CHANNEL_MESSAGES channel exists before anything is posted
        // to it.
        ensureChannel();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_MESSAGES);
        builder.setSmallIcon(R.drawable.ic_stat_vrux);
        builder.setColor(getColor(R.color.vrux_notification_accent));
        builder.setContentTitle(title);
        builder.setContentText(body);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(body);
        builder.setStyle(style);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setAutoCancel(true);
        builder.setShowWhen(true);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
        builder.setContentIntent(tapIntent(url));

        if (!TextUtils.isEmpty(group)) {
            builder.setGroup(group);
            builder.setOnlyAlertOnce(false);
        }

        // Marca esta mensagem como já exibida; MainActivity.onCreate usa consumeDuplicate
        // para não exibi-la de novo.
        // Same key order as MainActivity.dropDuplicatePush. A newer message overwrites the
        // previous id, so only the most recent one can be matched.
        lastHandledMessageId = message.getMessageId();

        // Grouped notifications share an id (group hash) so the next message replaces the
        // previous one; ungrouped ones get a distinct id per message so
        // they don't overwrite each other.
        post(notificationId(group), builder.build());
    }

    @Override
    public void onNewToken(String token) {
        Log.i("VruxPush", "FCM token refreshed");
    }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Created only once; an existing channel keeps the settings it already has.
        if (nm == null || nm.getNotificationChannel(CHANNEL_MESSAGES) != null) return;

        // The visible channel name is read from the default_notification_channel_id string
        // resource.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_MESSAGES,
                getString(R.string.default_notification_channel_id),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setShowBadge(true);
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(channel);
    }

    private void post(int id, Notification notification) {
        // Android 13+: without POST_NOTIFICATIONS nothing is posted; a SecurityException
        // from notify() is logged and ignored.
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // Returns without posting; the notification is dropped, not queued.
            return;
        }
        try {
            NotificationManagerCompat.from(this).notify(id, notification);
        } catch (SecurityException e) {
            Log.w("VruxPush", "notify() rejected", e);
        }
    }

    /** Intent opened by the tap: opens {@code MainActivity} with {@code vrux://push?url=<path>},
     *  which is handled in {@code onCreate}/{@code onNewIntent}. */
    private PendingIntent tapIntent(String url) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("vrux://push?url=" + Uri.encode(url)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code comes from the url's hash, so taps for different urls get separate
        // PendingIntents, while a repeat of the same url reuses and updates the existing one
        // through FLAG_UPDATE_CURRENT.
        return PendingIntent.getActivity(this, Math.abs(url.hashCode()), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static String firstNonEmpty(String a, String b) {
        // TextUtils.isEmpty treats null and "" alike, so either one falls back to b.
        return TextUtils.isEmpty(a) ? b : a;
    }

    private static int notificationId(String group) {
        if (TextUtils.isEmpty(group)) {
            // currentTimeMillis % 900000 lies in 0..899999, so ids run from 100000 to 999999. For
            // example, a remainder of 334567 gives id 434567.
            return UNGROUPED_ID_FLOOR
                    + (int) (System.currentTimeMillis() % 900_000L);
        }
        // The remainder keeps grouped ids below 100000. Every message of one group gets the same
        // id, so each replaces the previous one.
        return Math.abs(group.hashCode()) % UNGROUPED_ID_FLOOR;
    }
}
