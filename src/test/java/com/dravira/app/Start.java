package com.dravira.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, as the launcher would or, given -Duri=..., as a tapped
 * notification would. Run by the README's start command, left out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        String uri = System.getProperty("uri");
        Intent intent = uri == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Loaded URL: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        System.out.println("Offline screen shows: "
                + (activity.findViewById(R.id.offline_root).getVisibility() == View.VISIBLE));
    }
}
