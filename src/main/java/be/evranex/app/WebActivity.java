package be.evranex.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Renders the web app full-screen and handles what the WebView does not do for
 * itself: microphone permission for the page, and text-to-speech through a
 * JavaScript bridge.
 */
public class WebActivity extends Activity {

    private static final int REQ_MIC = 1;

    private WebView web;
    private TextToSpeech tts;
    private volatile boolean ttsReady;
    private PermissionRequest pendingMic;

    /** Where we started. We stay inside this host; other links are not loaded. */
    private String startUrl;
    private String startHost;
    private int startPort;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "JavascriptInterface"})
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);
        Insets.apply(findViewById(R.id.root));
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        startUrl = getIntent().getStringExtra("url");
        Uri u = Uri.parse(startUrl);
        startHost = u.getHost();
        startPort = u.getPort();

        // Back always asks before leaving the session.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // From API 33 back gestures go through this callback; older versions reach
            // confirmLeave through onBackPressed.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::confirmLeave);
        }

        // Initialisation finishes asynchronously; ttsReady stays false until then and also after a
        // failed start.
        tts = new TextToSpeech(this, status -> ttsReady = (status == TextToSpeech.SUCCESS));
        // speechFinished posts back to the UI thread before touching `web`.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            @Override public void onDone(String id) { speechFinished(id); }
            @SuppressWarnings("deprecation")
            @Override public void onError(String id) { speechFinished(id); }
        });

        web = findViewById(R.id.web);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);

        web.addJavascriptInterface(new Bridge(), "AndroidBridge");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new WebChromeClient() {
            // Media requests from the page are answered on the UI thread.
            @Override public void onPermissionRequest(PermissionRequest req) {
                runOnUiThread(() -> askForMic(req));
            }
        });

        findViewById(R.id.retry).setOnClickListener(v -> {
            findViewById(R.id.error).setVisibility(android.view.View.GONE);
            web.setVisibility(android.view.View.VISIBLE);
            // Retry always reloads the first URL, not the page that failed.
            web.loadUrl(startUrl);
        });
        web.loadUrl(startUrl);
    }

    /** Grants microphone access only when the requesting origin is our own server and
     *  only once the app itself holds the permission. */
    private void askForMic(PermissionRequest req) {
        boolean wantsAudio = false;
        for (String r : req.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) wantsAudio = true;
        }
        if (!wantsAudio || !sameServer(req.getOrigin())) {
            req.deny();
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            // Only audio capture is granted, even if the page also asked for other resources.
            req.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
            return;
        }
        pendingMic = req;
        requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQ_MIC);
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        if (code != REQ_MIC || pendingMic == null) return;
        // An empty result array, as when the permission dialog is dismissed, counts as a denial.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            pendingMic.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
        } else {
            pendingMic.deny();
            Toast.makeText(this, R.string.mic_denied, Toast.LENGTH_LONG).show();
        }
        pendingMic = null;
    }

    /** Makes sure a voice that needs no network is used: keeps the current voice if it
     *  is offline, otherwise switches to an installed offline voice for the language.
     *  Returns false if there is none. */
    private boolean useOfflineVoice(java.util.Locale loc) {
        try {
            android.speech.tts.Voice cur = tts.getVoice();
            if (cur != null && !cur.isNetworkConnectionRequired()) return true;
            java.util.Set<android.speech.tts.Voice> all = tts.getVoices();
            if (all == null) return false;
            for (android.speech.tts.Voice v : all) {
                if (!v.isNetworkConnectionRequired()
                        && v.getLocale() != null
                        && v.getLocale().getLanguage().equals(loc.getLanguage())
                        && !v.getFeatures().contains(
                                TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) {
                    tts.setVoice(v);
                    return true;
                }
            }
        } catch (RuntimeException ignored) { /* no engine / API quirks */ }
        return false;
    }

    /** Tells the page that an utterance is finished. Safe to call from any thread;
     *  no-ops once destroyed. */
    private void speechFinished(String id) {
        // Only the numeric utterance ids set by speak() are passed on.
        if (!id.matches("\\d+")) return;
        // The id goes into script text unquoted, so it must be a plain number: index 3 calls
        // __ttsDone(3). A negative index such as -1 fails the check and is never reported.
        runOnUiThread(() -> {
            if (web != null) web.evaluateJavascript("window.__ttsDone && window.__ttsDone(" + id + ")", null);
        });
    }

    private boolean sameServer(Uri uri) {
        return uri != null
                && "https".equals(uri.getScheme())
                && startHost != null && startHost.equals(uri.getHost())
                && startPort == uri.getPort()
                && uri.getUserInfo() == null;
    }

    /** True for private-range IPv4 addresses. */
    private static boolean isLocalNetwork(String host) {
        return host != null && host.matches(
                "(10\\.\\d+\\.\\d+\\.\\d+)|(192\\.168\\.\\d+\\.\\d+)"
                        + "|(172\\.(1[6-9]|2\\d|3[01])\\.\\d+\\.\\d+)");
    }

    @Override public void onBackPressed() {
        confirmLeave();
    }

    private void confirmLeave() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.leave_title)
                .setPositiveButton(R.string.leave_yes, (d, w) -> finish())
                .setNegativeButton(R.string.leave_no, null)
                .show();
    }

    @Override protected void onDestroy() {
        if (tts != null) tts.shutdown();
        // The page is blanked before destroy, and web is set to null so speech callbacks that
        // arrive later do nothing.
        if (web != null) { web.loadUrl("about:blank"); web.destroy(); web = null; }
        super.onDestroy();
    }

    private class Client extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
            // Returning true drops the navigation; links off the start server are not opened
            // anywhere.
            return !sameServer(r.getUrl());
        }
        @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
            // Certificate errors cancel the load, except on a private-range host (a local server).
            if (isLocalNetwork(Uri.parse(e.getUrl()).getHost())) h.proceed(); else h.cancel();
        }
        @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
            // Raised for subresources too; only the page itself going down is our concern.
            if (r.isForMainFrame()) {
                // Hiding the WebView and showing the error panel is undone only by the retry
                // button.
                web.setVisibility(android.view.View.GONE);
                findViewById(R.id.error).setVisibility(android.view.View.VISIBLE);
            }
        }
    }

    private class Bridge {
        @JavascriptInterface public void speak(String text, String lang, int index) {
            // Bridge calls arrive off the UI thread; speechFinished posts back before touching the
            // WebView. Until the engine is initialised, lines are reported done at once.
            if (!ttsReady) { speechFinished(String.valueOf(index)); return; }
            java.util.Locale loc = java.util.Locale.forLanguageTag(lang);
            int r = tts.setLanguage(loc);
            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED
                    || !useOfflineVoice(loc)) {
                // No usable offline voice: report the line as done without speaking.
                speechFinished(String.valueOf(index));
                return;
            }
            // QUEUE_ADD keeps lines in order instead of each one cutting off the one before.
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, String.valueOf(index));
        }
        /**
         * Before the engine is ready there is nothing queued, so stop does nothing.
         */
        @JavascriptInterface public void stop() { if (ttsReady) tts.stop(); }
    }
}
