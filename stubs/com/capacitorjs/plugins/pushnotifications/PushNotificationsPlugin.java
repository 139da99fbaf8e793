// Stand-in for the push plugin: only the last message it stored.
package com.capacitorjs.plugins.pushnotifications;

import com.google.firebase.messaging.w_2;

public class PushNotificationsPlugin {
    public static w_2 lastMessage;
}
