package com.dravira.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchLoadsStartUrlWithHiddenOfflineScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("https://localhost", shadowOf(activity.getBridge().k).getLastLoadedUrl());
        View offline = activity.findViewById(R.id.offline_root);
        assertNotNull(offline);
        assertEquals(View.GONE, offline.getVisibility());
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
