// Stand-in for the notification manager: hands on to NotificationManager.
package c0;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class z_2 {
    private final NotificationManager manager;

    public z_2(Context context) {
        manager = context.getSystemService(NotificationManager.class);
    }

    public void a(int id, Notification notification) {
        manager.notify(id, notification);
    }
}
