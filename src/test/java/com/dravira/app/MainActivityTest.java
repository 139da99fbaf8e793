/*
 * Drives MainActivity under Robolectric and checks how its WebView and offline screen react to
 * launches, push deep links, page errors, network changes and lifecycle steps. Each test starts
 * with launch, which sets up the activity and keeps its controller, WebView and installed
 * WebViewClient in fields; every other helper reads or drives that shared state, so it must only
 * run after launch. Errors are injected by calling the client's callbacks directly. Timed retries
 * are observed by advancing the main looper's clock and reading the WebView's last loaded URL.
 */
package com.dravira.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected start URL, equal to what the bridge's getAppUrl returns; deep-link paths are
     * expected to be appended to it.
     */
    private static final String START = "https://localhost";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = activity.getBridge().getWebView();
        // The client is read back from the WebView's shadow, so tests drive the exact client
        // MainActivity installed rather than a fresh instance.
        client = shadowOf(web).getWebViewClient();
        // Runs work already due on the main looper, so anything posted during setup is done before
        // a test asserts.
        idle(0);
    }

    private void launch() {
        launch(new Intent(Intent.ACTION_MAIN));
    }

    private static void idle(long ms) {
        // Advances the looper's clock by ms and runs each task that falls due; idle(0) only runs
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String loaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    private ShadowConnectivityManager network() {
        return shadowOf(activity.getSystemService(ConnectivityManager.class));
    }

    /** Robolectric's active network lacks INTERNET until this gives it. */
    private void internet() {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Attaches the capability to the current active network, so later error handling sees a
        // connection with internet access.
        network().setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private View offline() {
        return activity.findViewById(R.id.offline_root);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds a GET request for START in which only isForMainFrame varies; the tests use that flag
     * to separate page failures from subresource failures.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(START); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private void loadError(boolean mainFrame) {
        client.onReceivedError(web, request(mainFrame), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
    }

    /**
     * Always reports a main-frame response with an empty body, so only the status decides the
     * outcome: 503 shows the screen, 404 does not.
     */
    private void httpError(int status) {
        client.onReceivedHttpError(web, request(true), new WebResourceResponse("text/html", "utf-8",
                status, "Error", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])));
    }

    /** Marks the WebView, then checks that a retry reloads the page exactly ms later. */
    private void assertRetryAfter(long ms) {
        web.loadUrl("about:blank");
        // One millisecond short of the delay the marker must still be loaded; the next single
        // millisecond must bring START back, which pins the delay exactly.
        idle(ms - 1);
        assertEquals("no retry before " + ms + " ms", "about:blank", loaded());
        idle(1);
        assertEquals(START, loaded());
    }

    @Test
    public void launchLoadsStartUrlWithHiddenOfflineScreen() {
        launch();
        assertEquals(START, loaded());
        assertEquals(View.GONE, offline().getVisibility());
        // Exactly one network callback is expected after launch;
        // destroyUnregistersTheNetworkCallback checks that it is removed.
        assertEquals(1, network().getNetworkCallbacks().size());
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void pushDeepLinkOnLaunchLoadsItsPathOnTheStartUrl() {
        launch(new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme("vrux").authority("push")
                .appendQueryParameter("url", "/app/chat?id=7#top").build()));
        assertEquals(START + "/app/chat?id=7", loaded());
    }

    @Test
    public void pushDeepLinkOnNewIntentLoadsOnlyTheStartUrlsHost() {
        launch();
        // An absolute URL whose host matches START is accepted and loaded as START plus its path.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vrux://push?url=https%3A%2F%2Flocalhost%2Fapp%2Fx")));
        assertEquals(START + "/app/x", loaded());
        // Each link must be ignored: a foreign host, a non-vrux scheme, a host other than push,
        // and an empty url; the assertion message names the link, and the page must stay on
        // /app/x.
        for (String link : new String[]{"vrux://push?url=https%3A%2F%2Fevil.example%2Fapp",
                "https://push?url=/app/y", "vrux://open?url=/app/y", "vrux://push?url="}) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            assertEquals(link, START + "/app/x", loaded());
        }
    }

    @Test
    public void mainFrameErrorShowsNoConnectionWithoutInternet() {
        launch();
        loadError(true);
        assertEquals(View.VISIBLE, offline().getVisibility());
        // No INTERNET capability has been given, so the offline variant of the title and message
        // is expected.
        assertEquals(activity.getString(R.string.offline_title_offline), text(R.id.offline_title));
        assertEquals(activity.getString(R.string.offline_message_offline), text(R.id.offline_message));
        // onPageFinished of the failed load keeps it.
        client.onPageFinished(web, START);
        // Waiting 500 ms lets posted work run and proves the screen still stays up.
        idle(500);
        assertEquals(View.VISIBLE, offline().getVisibility());
    }

    @Test
    public void mainFrameServerErrorShowsServerWithInternetAndGoodLoadHidesIt() {
        launch();
        // With INTERNET present, the same kind of failure selects the server variant of the texts.
        internet();
        httpError(503);
        assertEquals(View.VISIBLE, offline().getVisibility());
        assertEquals(activity.getString(R.string.offline_title_server), text(R.id.offline_title));
        assertEquals(activity.getString(R.string.offline_message_server), text(R.id.offline_message));
        // Passing the first 2000 ms backoff lets the automatic retry fire before a successful
        // finish is reported.
        idle(2000);
        client.onPageFinished(web, START);
        idle(500);
        assertEquals(View.GONE, offline().getVisibility());
    }

    @Test
    public void subresourceErrorAndNotFoundLeaveTheScreenHidden() {
        launch();
        loadError(false);
        httpError(404);
        assertEquals(View.GONE, offline().getVisibility());
    }

    @Test
    public void retryButtonReloadsTheLastStartedPage() {
        launch();
        loadError(true);
        activity.findViewById(R.id.offline_retry).performClick();
        assertEquals(START, loaded());
        // onPageStarted records the page to retry, so the button now reloads /app/inbox instead of
        // START.
        client.onPageStarted(web, START + "/app/inbox", null);
        web.loadUrl("about:blank");
        activity.findViewById(R.id.offline_retry).performClick();
        assertEquals(START + "/app/inbox", loaded());
    }

    @Test
    public void automaticRetriesBackOffTo30Seconds() {
        launch();
        // Delays double from 2 s and cap at 30 s: 2000, 4000, 8000, 16000, then 32000 is capped to
        // 30000 and stays there. No successful finish is reported between rounds, so the backoff
        // never resets.
        for (long delay : new long[]{2000, 4000, 8000, 16000, 30000, 30000}) {
            loadError(true);
            assertRetryAfter(delay);
        }
    }

    @Test
    public void networkBackRetriesAfter800Ms() {
        launch();
        loadError(true);
        // Lets the error's posted work run before the network comes back.
        idle(0);
        Network net = activity.getSystemService(ConnectivityManager.class).getActiveNetwork();
        // Calls the single registered callback as if a network became available; the retry must
        // then come at 800 ms, not at the 2000 ms backoff.
        network().getNetworkCallbacks().iterator().next().onAvailable(net);
        assertRetryAfter(800);
    }

    @Test
    public void resumeWithInternetRetriesAtOnce() {
        launch();
        loadError(true);
        internet();
        controller.pause();
        // The marker is loaded while paused so that a reload on resume shows up as START.
        web.loadUrl("about:blank");
        controller.resume();
        idle(0);
        assertEquals(START, loaded());
    }

    @Test
    public void destroyUnregistersTheNetworkCallback() {
        launch();
        // Full teardown path; only after destroy must the callback list be empty.
        controller.pause().stop().destroy();
        assertTrue(network().getNetworkCallbacks().isEmpty());
    }
}
