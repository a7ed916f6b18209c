/*
 * Checks the in-app browser screen, started with the intent MainActivity builds for server.example
 * and code ab12cd. Tests call the WebView's client, chrome client and AndroidBridge object
 * directly through Robolectric shadows, as WebView would. Fake requests, permission requests and
 * SSL handlers record what the activity answers. Work the activity posts to the main looper runs
 * under idle() before its effect is checked.
 */
package be.evranex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * The address MainActivity builds from server "server.example" and code "ab12cd".
     */
    private static final String URL = "https://server.example/j/AB12CD";

    /**
     * Kept so tests can run the later lifecycle steps, such as destroy.
     */
    private ActivityController<WebActivity> controller;
    private WebActivity a;
    private WebView web;

    /** Opens the event AB12CD on the server from the start screen, as a user does. */
    private void start(String server) {
        // The intent comes from the start screen's own Go click, so WebActivity gets the same
        // extras a user's tap gives it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.server)).setText(server);
        ((EditText) main.findViewById(R.id.code)).setText("ab12cd");
        main.findViewById(R.id.go).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(WebActivity.class, i).setup();
        a = controller.get();
        web = a.findViewById(R.id.web);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and main-frame flag vary; the rest describes a user-started GET that is not
        // a redirect.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** A page's media request; records what the activity answered. */
    private static class MediaRequest extends PermissionRequest {
        final String origin;
        final String[] resources;
        /**
         * Stays null until the activity calls grant, and denied stays false until deny, so a test
         * can tell no answer from either.
         */
        String[] granted;
        boolean denied;

        MediaRequest(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    private MediaRequest askMic(String origin, String... resources) {
        MediaRequest r = new MediaRequest(origin, resources);
        // Calls the chrome client directly, as WebView does when a page asks for media.
        shadowOf(web).getWebChromeClient().onPermissionRequest(r);
        return r;
    }

    /** Calls the page's AndroidBridge object as the page's script does. */
    private void bridge(String method, Object... args) throws Exception {
        Object b = shadowOf(web).getJavascriptInterface("AndroidBridge");
        // Takes the first public method with that name, so overloads are not told apart and the
        // arguments must fit its parameters.
        for (Method m : b.getClass().getMethods()) {
            // setAccessible lets invoke run even when the bridge's class is not public.
            if (m.getName().equals(method)) { m.setAccessible(true); m.invoke(b, args); return; }
        }
        throw new AssertionError(method);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void showsWebAppAndTearsDownOnDestroy() {
        start("server.example");
        // The page loads with scripts, DOM storage and autoplay without a gesture, and the screen
        // is kept on.
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertFalse(web.getSettings().getMediaPlaybackRequiresUserGesture());
        assertTrue((a.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Taken before teardown so the shutdown can be checked on the same instance.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        controller.pause().stop().destroy();
        // On destroy the view is pointed at about:blank and destroyed, and speech is shut down.
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test public void staysOnStartServer() {
        start("server.example:8443");
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false lets the WebView load a page on the same scheme, host and port.
        assertFalse(client.shouldOverrideUrlLoading(web,
                request("https://server.example:8443/room/1", true)));
        for (String off : new String[] {"https://other.example:8443/", "https://server.example/",
                "http://server.example:8443/", "https://u@server.example:8443/"}) {
            assertTrue(off, client.shouldOverrideUrlLoading(web, request(off, true)));
        }
    }

    @Test public void certificateErrorsProceedOnlyOnPrivateRangeHosts() {
        start("server.example");
        WebViewClient client = shadowOf(web).getWebViewClient();
        String[][] cases = {{"https://server.example/", "cancel"}, {"https://172.32.0.1/", "cancel"},
                {"https://10.0.2.2:8443/", "proceed"}, {"https://192.168.1.181:8443/", "proceed"},
                {"https://172.20.0.5/", "proceed"}};
        for (String[] c : cases) {
            // A one-element array lets the anonymous handler record its answer from inside.
            String[] answer = new String[1];
            SslErrorHandler h = new SslErrorHandler() {
                @Override public void proceed() { answer[0] = "proceed"; }
                @Override public void cancel() { answer[0] = "cancel"; }
            };
            // The certificate is null; only the URL changes between cases.
            client.onReceivedSslError(web, h, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, c[0]));
            assertEquals(c[0], c[1], answer[0]);
        }
    }

    @Test public void microphoneGrantedToOwnServerWhenAppHoldsPermission() {
        start("server.example");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With RECORD_AUDIO held, a request from the own origin for audio and video gets audio
        // alone.
        MediaRequest r = askMic("https://server.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, r.granted);

        assertTrue(askMic("https://other.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE).denied);
        assertTrue(askMic("https://server.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE).denied);
    }

    @Test public void microphoneAsksForPermissionAndFollowsTheAnswer() {
        start("server.example");
        // A grant, a denial and an empty result, which Android delivers when a permission request
        // is cancelled.
        int[][] answers = {{PackageManager.PERMISSION_GRANTED}, {PackageManager.PERMISSION_DENIED}, {}};
        for (int[] answer : answers) {
            MediaRequest r = askMic("https://server.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
            // The app lacks RECORD_AUDIO here, so each page request makes the activity ask Android
            // for it.
            ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
            assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answer);
            // Only a first entry of PERMISSION_GRANTED counts as given; the empty answer counts as
            // denied.
            boolean given = answer.length > 0 && answer[0] == PackageManager.PERMISSION_GRANTED;
            assertEquals(given, r.granted != null);
            assertEquals(!given, r.denied);
            assertEquals(given ? null : a.getString(R.string.mic_denied), ShadowToast.getTextOfLatestToast());
            // Cleared so the next round's check for no toast is not met by this round's toast.
            ShadowToast.reset();
        }
    }

    @Test public void speaksForThePageWithOfflineVoice() throws Exception {
        start("server.example");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Before the engine reports init, speak speaks nothing and tells the page at once that
        // utterance 1 is done.
        bridge("speak", "Too early", "en", 1);
        assertEquals("window.__ttsDone && window.__ttsDone(1)", shadowOf(web).getLastEvaluatedJavascript());
        assertNull(tts.getLastSpokenText());

        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        // The engine's current voice needs the network; only English has an offline voice.
        Voice online = new Voice("de-net", Locale.GERMAN, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL,
                true, Collections.emptySet());
        // The true argument marks this voice as needing the network.
        ShadowTextToSpeech.addVoice(online);
        ShadowTextToSpeech.addVoice(new Voice("en-local", Locale.ENGLISH, Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        ShadowTextToSpeech.getLastTextToSpeechInstance().setVoice(online);
        // German has only a network voice, so nothing is spoken and utterance 2 is reported done
        // at once.
        bridge("speak", "Hallo", "de", 2);
        assertEquals("window.__ttsDone && window.__ttsDone(2)", shadowOf(web).getLastEvaluatedJavascript());
        assertNull(tts.getLastSpokenText());

        bridge("speak", "Hello there", "en", 3);
        // English has an offline voice, so the text is queued after any speech in progress.
        assertEquals("Hello there", tts.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_ADD, tts.getQueueMode());
        // The done call for utterance 3 reaches the page only after the main looper runs.
        idle();
        assertEquals("window.__ttsDone && window.__ttsDone(3)", shadowOf(web).getLastEvaluatedJavascript());

        bridge("stop");
        assertTrue(tts.isStopped());
    }

    @Test public void backAsksBeforeLeaving() {
        start("server.example");
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            // A full back press, down then up, opens the dialog whose message is leave_title.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(a.getString(R.string.leave_title), shadowOf(d).getMessage().toString());
            d.getButton(button).performClick();
            idle();
            // Negative keeps the screen; positive finishes it.
            assertEquals(button == AlertDialog.BUTTON_POSITIVE, a.isFinishing());
        }
    }

    @Test public void pageLoadErrorShowsPanelAndRetryReloadsStartUrl() {
        start("server.example");
        WebViewClient client = shadowOf(web).getWebViewClient();
        View error = a.findViewById(R.id.error);
        assertEquals(View.GONE, error.getVisibility());
        // A failed script request, not for the main frame, leaves the page shown.
        client.onReceivedError(web, request("https://server.example/app.js", false), null);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, error.getVisibility());

        web.loadUrl("https://server.example/room/2");
        // A failed main-frame load hides the WebView and shows the error panel.
        client.onReceivedError(web, request("https://server.example/room/2", true), null);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, error.getVisibility());

        // Retry hides the panel and reloads the start URL, not /room/2 where the error happened.
        a.findViewById(R.id.retry).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
    }
}
