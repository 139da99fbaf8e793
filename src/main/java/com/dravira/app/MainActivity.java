package com.dravira.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Shell de VRUX.
 *
 *  - Deep links vrux://push?url=<path> vindos de um push levam o WebView direto para a página alvo.
 *  - Offline gerenciado: se a página no servidor falha em carregar (rede OU erro de servidor),
 *    mostra uma tela nativa de "sem conexão" com botão tentar novamente e nova tentativa automática.
 */
public class MainActivity extends BridgeActivity {
    /**
     * Inflated from view_offline and added over the content root. It stays null if the content
     * root is missing, and then showOffline and retry do nothing.
     */
    private View offlineView;
    private TextView offlineTitle;
    private TextView offlineMessage;
    /**
     * True from showOffline until hideOffline. autoRetry, onResume and the network callback act
     * only while it is set.
     */
    private boolean showingOffline = false;
    /**
     * Set when a main-frame error arrives and cleared by retry() before each reload, so the
     * onPageFinished that follows a failed load does not hide the offline screen.
     */
    private boolean loadFailed = false;
    /**
     * The last non-about: URL seen in onPageStarted. retry() reloads it, or the bridge's start URL
     * when it is null or empty.
     */
    private String lastUrl;

    // Nova tentativa offline: monitor de conectividade e watchdog de nova tentativa.
    private ConnectivityManager connectivityManager;
    /**
     * Kept so onDestroy can unregister it. It is null when registration threw.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Every delayed retry is posted here on the main looper, so removeCallbacks(autoRetry) cancels
     * a pending one before a new one is scheduled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Checks showingOffline again when it runs, because the page may have recovered between
     * scheduling and running.
     */
    private final Runnable autoRetry = new Runnable() {
        @Override public void run() {
            if (showingOffline) retry();
        }
    };
    /**
     * Counts reloads since the last success and feeds the backoff exponent. hideOffline, the retry
     * button and the network callback reset it to 0.
     */
    private int retryAttempt = 0;

    /**
     * With the shift capped at 4, the delays run 2000, 4000, 8000 and 16000 ms, then 32000, which
     * is clipped to 30000.
     */
    private static final long RETRY_BASE_MS = 2000;
    private static final long RETRY_MAX_MS = 30000;

    /** Request code da permissão POST_NOTIFICATIONS (Android 13+, API 33). */
    private static final int REQUEST_POST_NOTIFICATIONS = 12001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Se a mensagem guardada pelo plugin de push já foi exibida por VruxMessagingService,
        // descarta-a aqui para que não apareçam duas notificações iguais.
        dropDuplicatePush();
        // Without a bridge nothing below is installed, including deep-link handling.
        Bridge bridge = getBridge();
        if (bridge == null) return;

        // The offline view must exist before the client is installed, because the client's error
        // handlers call showOffline, which returns early while offlineView is null.
        installOfflineView();
        installWebViewClient(bridge);
        registerConnectivityWatcher();
        // Android 13+ (API 33): the OS requires a runtime grant to post notifications.
        requestNotificationPermission();

        // Deep links vrux://push vindos de um push são aplicados de forma assíncrona.
        Intent intent = getIntent();
        // The launch intent is captured now and handled on a later turn of the main looper, after
        // onCreate has finished and the page client is in place.
        handler.post(() -> handlePushDeepLink(intent));
    }

    /** Requests the notification permission on Android 13+ if it is not granted yet. */
    private void requestNotificationPermission() {
        // Below API 33 posting notifications needs no runtime grant, so nothing is requested.
        if (Build.VERSION.SDK_INT < 33) return;
        if (checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{"android.permission.POST_NOTIFICATIONS"},
                    REQUEST_POST_NOTIFICATIONS);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls see this one instead of the launch
        // intent.
        setIntent(intent);
        // Um deep link vrux:// de push pode chegar com o app já rodando.
        handlePushDeepLink(intent);
    }

    /**
     * Resolve deep link vrux://push?url=<path> vindo de um push tocado, levando o WebView
     * direto para a página alvo. Se o alvo não for do mesmo host do app, não navega.
     */
    private void handlePushDeepLink(Intent intent) {
        if (intent == null || intent.getData() == null) return;
        Uri data = intent.getData();
        // Only URIs with scheme vrux and host push are handled; any other data URI is left alone.
        if (!"vrux".equals(data.getScheme()) || !"push".equals(data.getHost())) return;

        String url = data.getQueryParameter("url");
        if (url == null || url.isEmpty()) return;

        Bridge bridge = getBridge();
        if (bridge == null) return;

        Uri appUrl = Uri.parse(bridge.getAppUrl());
        // A value starting with "http" is parsed as an absolute URL. Anything else is treated as a
        // path: the start URL is reused with its path replaced by the text before the first '#',
        // up to a '?' whose rest replaces the query, so "/app/chat?id=7#top" gives the start URL
        // with path "/app/chat" and query "id=7".
        String[] target = url.split("#")[0].split("\\?", 2);
        Uri base = url.startsWith("http")
                ? Uri.parse(url)
                : appUrl.buildUpon().path(target[0])
                        .encodedQuery(target.length > 1 ? target[1] : appUrl.getEncodedQuery()).build();

        // Só navega para URLs do mesmo host da origem do app.
        if (!appUrl.getHost().equals(base.getHost())) return;

        // onPageStarted will record this target as lastUrl, so a later retry reloads it.
        bridge.getWebView().loadUrl(base.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Retomou o app: se estiver mostrando a tela de offline e a rede estiver disponível,
        // tenta de novo imediatamente. Só no fluxo offline, para não recarregar a cada retomada.
        if (showingOffline && hasInternet()) {
            // Removing first keeps a single pending autoRetry: the resume retry replaces the
            // scheduled backoff one instead of running beside it.
            handler.removeCallbacks(autoRetry);
            handler.post(autoRetry);
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(autoRetry);
        // Both must be non-null. networkCallback is null when registration failed or after an
        // earlier onDestroy.
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
                // callback ja removido ou nunca registrado
            }
            // Cleared so a repeated call does not try to unregister again.
            networkCallback = null;
        }
        super.onDestroy();
    }

    /** Infla a tela nativa de offline e a mantém oculta até a página efetivamente falhar. */
    private void installOfflineView() {
        ViewGroup content = findViewById(android.R.id.content);
        if (content == null) return;

        // Inflated with attachToRoot false and then added explicitly as the content's last child,
        // so it is drawn above the page.
        offlineView = LayoutInflater.from(this).inflate(R.layout.view_offline, content, false);
        offlineView.setVisibility(View.GONE);
        offlineTitle = offlineView.findViewById(R.id.offline_title);
        offlineMessage = offlineView.findViewById(R.id.offline_message);
        offlineView.findViewById(R.id.offline_retry).setOnClickListener(this::onRetryClick);
        content.addView(offlineView);
    }

    /**
     * Substitui o BridgeWebViewClient do Capacitor para detectar falha de carregamento da página principal
     * e mostrar a tela nativa de offline.
     */
    private void installWebViewClient(Bridge bridge) {
        // The new client is stored on the bridge and also set on the view, so it replaces the
        // previous one. Each override calls super first, so the bridge's own handling still runs.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Guarda a última URL real (ignora about:) para a nova tentativa.
                if (url != null && !url.startsWith("about:"))
                    lastUrl = url;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished also fires for a failed load; loadFailed keeps the offline screen
                // up in that case.
                if (!loadFailed) hideOffline();
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Errors from subresources such as images or scripts are ignored; only the main
                // document counts.
                if (request != null && request.isForMainFrame()) {
                    loadFailed = true;
                    showOffline();
                }
            }
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // Only 5xx responses for the main frame count as offline, so a 404, for example,
                // still shows the page.
                if (request != null && request.isForMainFrame()
                        && errorResponse != null && errorResponse.getStatusCode() >= 500) {
                    loadFailed = true;
                    showOffline();
                }
            }
        });
    }

    /** Mostra a tela de offline adequada ao motivo e agenda a tentativa automática. */
    private void showOffline() {
        if (offlineView == null) return;
        boolean networkUp = hasInternet();

        // Mensagem adequada ao que de fato ocorreu: sem rede ou rede OK
        // mas o servidor não respondeu.
        offlineTitle.setText(networkUp ? R.string.offline_title_server : R.string.offline_title_offline);
        offlineMessage.setText(networkUp ? R.string.offline_message_server : R.string.offline_message_offline);
        // Starts from alpha 0 only from a hidden state, so repeated failures update the text
        // without a flicker. The fade to 1 also replaces a fade-out that hideOffline started.
        if (offlineView.getVisibility() != View.VISIBLE) {
            offlineView.setAlpha(0f);
            offlineView.setVisibility(View.VISIBLE);
        }
        offlineView.animate().alpha(1f).setDuration(180).start();
        // Set before scheduling, because autoRetry checks this flag when it runs.
        showingOffline = true;

        // Tentativa automática de retomada. O monitor de conectividade também dispara a
        // tentativa na hora em que a rede volta.
        scheduleAutoRetry();
    }

    /** Esconde a tela de offline e reseta o backoff. */
    private void hideOffline() {
        showingOffline = false;
        loadFailed = false;
        retryAttempt = 0;
        handler.removeCallbacks(autoRetry);
        // The end action checks showingOffline again, so a failure that arrives during the 150 ms
        // fade is not hidden by setting the view to GONE.
        if (offlineView != null && offlineView.getVisibility() == View.VISIBLE) {
            offlineView.animate().alpha(0f).setDuration(150)
                    .withEndAction(new Runnable() {
                        @Override public void run() {
                                if (!showingOffline) offlineView.setVisibility(View.GONE);
                        }
                    }).start();
        }
    }

    /** Botão tentar novamente: reinicia o backoff e recarrega. */
    private void onRetryClick(View v) {
        // Restarts the backoff. retry() then raises the count to 1, so if this attempt fails the
        // next automatic one comes after 2000 << 1 = 4000 ms.
        retryAttempt = 0;
        retry();
    }

    /** Recarrega a última URL carregada ou, se não houver, a URL inicial do app. */
    private void retry() {
        Bridge bridge = getBridge();
        if (bridge == null || offlineView == null) return;
        // Incremented before the load, so the delay scheduled after this attempt fails uses the
        // new count. The very first failure uses 0 and waits 2000 ms.
        retryAttempt++;

        String url = (lastUrl != null && !lastUrl.isEmpty()) ? lastUrl : bridge.getAppUrl();
        // Cleared before loading so that a successful finish of this load can hide the offline
        // screen.
        loadFailed = false;
        bridge.getWebView().loadUrl(url);
    }

    /** Agenda a próxima tentativa de carregamento com backoff crescente, até o máximo. */
    private void scheduleAutoRetry() {
        handler.removeCallbacks(autoRetry);
        // Example: after three failed retries retryAttempt is 3, which gives 2000 << 3 = 16000 ms.
        // From four on the shift stays at 4, and the 32000 result is capped at 30000.
        long delay = Math.min(RETRY_MAX_MS, RETRY_BASE_MS << Math.min(retryAttempt, 4));
        handler.postDelayed(autoRetry, delay);
    }

    /** Registra callback que tenta carregar assim que a rede volta a ter Internet. */
    private void registerConnectivityWatcher() {
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;

        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Called on the system's connectivity thread: the work runs on the main looper,
                // where showingOffline and retryAttempt are read and written.
                handler.post(() -> {
                    // Network changes while the page shows normally are ignored.
                    if (!showingOffline) return;
                    handler.removeCallbacks(autoRetry);
                    retryAttempt = 0;
                    // Resets the backoff and replaces any pending retry with one 800 ms away; the
                    // retry itself then raises the count to 1.
                    handler.postDelayed(autoRetry, 800);
                });
            }
        };
        try {
            connectivityManager.registerNetworkCallback(request, networkCallback);
        } catch (RuntimeException e) {
            // A failed registration leaves the watcher off, and onDestroy skips unregistering.
            // hasInternet still works because connectivityManager is kept.
            networkCallback = null;
        }
    }

    /** Indica se há rede com capacidade de Internet disponível. */
    private boolean hasInternet() {
        if (connectivityManager == null) return true; // sem monitor: tenta e deixa o erro do WebView decidir
        Network net = connectivityManager.getActiveNetwork();
        // With no active network the offline wording is chosen. An active network must also report
        // NET_CAPABILITY_INTERNET to count.
        if (net == null) return false;
        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(net);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Evita a notificação duplicada: se a última mensagem guardada pelo
     * {@code PushNotificationsPlugin} tem o mesmo {@code message_id} da última exibida por
     * {@link VruxMessagingService}, ela é descartada.
     */
    private void dropDuplicatePush() {
        RemoteMessage last = PushNotificationsPlugin.lastMessage;
        if (last == null) return;
        // Prefers the google.message_id key and falls back to message_id, the same order the
        // service uses when recording, so both sides compare the same id.
        String id = last.getMessageId();
        // consumeDuplicate clears the recorded id on a match, so the stored message is dropped at
        // most once for each notification shown.
        if (VruxMessagingService.consumeDuplicate(id)) {
            PushNotificationsPlugin.lastMessage = null;
        }
    }
}
