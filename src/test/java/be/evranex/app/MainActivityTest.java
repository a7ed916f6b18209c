/*
 * Drives the start screen under Robolectric. Each test builds a MainActivity, sometimes after
 * saving a server in the "app" preferences, then types into the server and code fields or clicks
 * buttons. It then checks the URL extra of the started WebActivity, the latest toast or dialog, or
 * the server stored back in preferences. scan() puts a raw text in front of the stub scanner and
 * clicks, so the activity receives that text as a scanned code.
 */
package be.evranex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    private static MainActivity start(String savedServer) {
        // commit() writes synchronously, so the value is stored before the activity is built and
        // reads it.
        if (savedServer != null) prefs().edit().putString("server", savedServer).commit();
        // setup() takes the activity through create, start and resume, so its views are filled in
        // when it is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(MainActivity a, String server, String code) {
        ((EditText) a.findViewById(R.id.server)).setText(server);
        ((EditText) a.findViewById(R.id.code)).setText(code);
    }

    /** The url extra of the WebActivity that the screen started, or null when none. */
    private static String opened(MainActivity a) {
        // Each call removes the intent it returns from the shadow's queue, so after one start a
        // second call gives null; tests rely on this to show nothing new opened.
        Intent i = shadowOf(a).getNextStartedActivity();
        if (i == null) return null;
        assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("url");
    }

    private static String scan(MainActivity a, String raw) {
        // The stub clears this text when the scan reads it, so each put serves one click.
        GmsBarcodeScanning.putInFront(raw);
        a.findViewById(R.id.scan).performClick();
        return opened(a);
    }

    @Test public void startScreenShowsDefaultServer() {
        MainActivity a = start(null);
        assertEquals("https://server.example", text(a, R.id.server));
        assertFalse(prefs().contains("server"));
        assertEquals("Scan QR code", text(a, R.id.scan));
        assertEquals("Go", text(a, R.id.go));
        assertEquals("Check server", text(a, R.id.doctor));
    }

    @Test public void savedServerIsShownAndOldLocalAddressMigrated() {
        assertEquals("https://server.example", text(start("https://192.168.1.181:8443"), R.id.server));
        assertEquals("https://server.example", prefs().getString("server", null));
        assertEquals("https://other.example:9443", text(start("https://other.example:9443"), R.id.server));
    }

    @Test public void emulatorShowsLocalServer() {
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x");
        assertEquals("https://10.0.2.2:8443", text(start(null), R.id.server));
    }

    @Test public void goOpensEventAtServerRoot() {
        MainActivity a = start(null);
        type(a, "example.org/some/path/", " ab12cd ");
        a.findViewById(R.id.go).performClick();
        assertEquals("https://example.org/j/AB12CD", opened(a));
        assertEquals("https://example.org", text(a, R.id.server));
        assertEquals("https://example.org", prefs().getString("server", null));

        // http becomes https while the port stays, and the keyboard's Go action on the code field
        // acts as the Go button.
        type(a, "http://example.net:8443", "XY34ZW");
        ((EditText) a.findViewById(R.id.code)).onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://example.net:8443/j/XY34ZW", opened(a));
    }

    @Test public void goRejectsMissingServerOrBadCode() {
        MainActivity a = start(null);
        type(a, "  ", "AB12CD");
        a.findViewById(R.id.go).performClick();
        assertEquals(a.getString(R.string.need_server), ShadowToast.getTextOfLatestToast());
        assertNull(opened(a));

        // The hyphen makes the code invalid, yet the valid server is still stored.
        type(a, "example.org", "AB-12C");
        a.findViewById(R.id.go).performClick();
        assertEquals(a.getString(R.string.need_code), ShadowToast.getTextOfLatestToast());
        assertNull(opened(a));
        assertEquals("https://example.org", prefs().getString("server", null));
    }

    @Test public void doctorOpensCheckPage() {
        MainActivity a = start("https://example.org");
        // Check server needs only the server field; the code field plays no part here.
        a.findViewById(R.id.doctor).performClick();
        assertEquals("https://example.org/doctor", opened(a));

        type(a, "", "");
        a.findViewById(R.id.doctor).performClick();
        assertEquals(a.getString(R.string.need_server), ShadowToast.getTextOfLatestToast());
        assertNull(opened(a));
    }

    @Test public void scanOpensLinkForKnownServerAtOnce() {
        MainActivity a = start("https://saved.example:8443");
        // Links to the default server or to the saved one open without a dialog; spaces and a
        // newline around the scanned text are dropped.
        assertEquals("https://server.example/j/AB12CD", scan(a, "https://server.example/j/AB12CD"));
        assertEquals("https://saved.example:8443/j/ZZ99ZZ",
                scan(a, " https://saved.example:8443/j/ZZ99ZZ\n"));
    }

    @Test public void scanAsksBeforeOpeningOtherServer() {
        MainActivity a = start(null);
        assertNull(scan(a, "https://other.example/j/AB12CD"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.other_server_msg, "other.example"),
                shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The dialog's click handler runs through the main looper, so idling lets it finish before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(opened(a));

        // The same host on another port is another server too.
        assertNull(scan(a, "https://server.example:8443/j/AB12CD"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://server.example:8443/j/AB12CD", opened(a));
    }

    @Test public void scanRejectsOtherCodesAndReportsFailure() {
        MainActivity a = start(null);
        // Rejected in turn: http, a path other than /j/, a five-character code, user info, a
        // query, a fragment and a bare code; each gives the bad_qr toast.
        for (String raw : new String[] {"http://server.example/j/AB12CD",
                "https://server.example/x/AB12CD", "https://server.example/j/AB12C",
                "https://me@server.example/j/AB12CD", "https://server.example/j/AB12CD?x=1",
                "https://server.example/j/AB12CD#x", "AB12CD"}) {
            assertNull(raw, scan(a, raw));
            assertEquals(raw, a.getString(R.string.bad_qr), ShadowToast.getTextOfLatestToast());
        }
        // Nothing is in front of the scanner now, so the scan fails as a cancelled one and
        // scan_failed is shown.
        a.findViewById(R.id.scan).performClick();
        assertEquals(a.getString(R.string.scan_failed), ShadowToast.getTextOfLatestToast());
        assertNull(opened(a));
    }
}
