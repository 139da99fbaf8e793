// Stand-in for the notification builder: builds through android.app.Notification.Builder.
package c0;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class p_2 {
    private static final int MAX_LENGTH = 5 * 1024;

    private final Context context;
    private final String channelId;
    private n_2 style;
    private int defaults;
    /** Icon and flags are set on this notification. */
    public final Notification w = new Notification();
    public int s;
    public CharSequence e;
    public CharSequence f;
    public int j;
    public String q;
    public boolean k;
    public int t;
    public PendingIntent g;
    public String n;

    public p_2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Cuts a text to the length that the tray keeps. */
    public static CharSequence b(CharSequence text) {
        return text != null && text.length() > MAX_LENGTH ? text.subSequence(0, MAX_LENGTH) : text;
    }

    public void f(n_2 style) {
        this.style = style;
    }

    public void d(int flag, boolean on) {
        w.flags = on ? w.flags | flag : w.flags & ~flag;
    }

    public void c(int defaults) {
        this.defaults = defaults;
    }

    @SuppressWarnings("deprecation")
    public Notification a() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(w.icon)
                .setColor(s)
                .setContentTitle(e)
                .setContentText(f)
                .setPriority(j)
                .setCategory(q)
                .setShowWhen(k)
                .setVisibility(t)
                .setDefaults(defaults)
                .setContentIntent(g)
                .setGroup(n);
        if (style != null) builder.setStyle(new Notification.BigTextStyle().bigText(style.f));
        Notification notification = builder.build();
        notification.flags |= w.flags;
        return notification;
    }
}
