// Stand-in for the push messaging client's message: its extras and their data map.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Map;

import q.e_2;

public class w_2 {
    public final Bundle g;

    public w_2(Bundle extras) {
        g = extras == null ? new Bundle() : extras;
    }

    /** The string extras, less the messaging client's own keys. */
    public Map<String, String> a() {
        e_2 data = new e_2();
        for (String key : g.keySet()) {
            Object value = g.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.equals("from")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
