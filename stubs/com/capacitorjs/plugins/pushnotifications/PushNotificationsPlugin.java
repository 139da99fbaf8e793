// Stand-in for the push plugin: only the last message it stored.
package com.capacitorjs.plugins.pushnotifications;

import com.google.firebase.messaging.RemoteMessage;

public class PushNotificationsPlugin {
    public static RemoteMessage lastMessage;
}
