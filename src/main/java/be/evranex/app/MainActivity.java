package be.evranex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.util.Locale;

public class MainActivity extends Activity {

    private SharedPreferences prefs;
    private EditText server;
    private EditText code;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        Insets.apply(findViewById(R.id.root));
        prefs = getSharedPreferences("app", MODE_PRIVATE);

        server = findViewById(R.id.server);
        code = findViewById(R.id.code);

        String saved = prefs.getString("server", "");
        // A saved old local-network address is migrated to the default server.
        if (saved.equals("https://192.168.1.181:8443")
                && defaultServer().equals("https://server.example")) {
            saved = "https://server.example";
            prefs.edit().putString("server", saved).apply();
        }
        // An empty stored value only shows the default in the field; nothing is saved until an
        // action calls saveServer.
        server.setText(saved.isEmpty() ? defaultServer() : saved);

        findViewById(R.id.scan).setOnClickListener(v -> scan());
        findViewById(R.id.go).setOnClickListener(v -> openCode());
        findViewById(R.id.doctor).setOnClickListener(v -> {
            String url = saveServer();
            // saveServer returns empty for a blank field or one without a host, so the doctor page
            // needs a server first.
            if (url.isEmpty()) { toast(R.string.need_server); return; }
            open(url + "/doctor");
        });
        code.setOnEditorActionListener((v, action, e) -> {
            // Returning true claims the Go action; other editor actions fall through to default
            // handling.
            if (action == EditorInfo.IME_ACTION_GO) { openCode(); return true; }
            return false;
        });

        // Request the scanner module install ahead of the first scan.
        GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(this);
        ModuleInstall.getClient(this).installModules(
                ModuleInstallRequest.newBuilder().addApi(scanner).build());
    }

    private static String defaultServer() {
        boolean emulator = Build.FINGERPRINT.contains("generic")
                || Build.FINGERPRINT.contains("emu")
                || Build.HARDWARE.contains("ranchu")
                || Build.MODEL.contains("sdk_gphone");
        return emulator ? "https://10.0.2.2:8443" : BuildConfig.DEFAULT_SERVER;
    }

    private void scan() {
        GmsBarcodeScannerOptions opts = new GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build();
        GmsBarcodeScanning.getClient(this, opts).startScan()
                .addOnSuccessListener(b -> onScanned(b.getRawValue()))
                .addOnFailureListener(e -> toast(R.string.scan_failed));
    }

    private void onScanned(String raw) {
        Uri u = raw == null ? null : Uri.parse(raw.trim());
        boolean ok = u != null && "https".equals(u.getScheme()) && u.getHost() != null
                && u.getUserInfo() == null && u.getQuery() == null && u.getFragment() == null
                && u.getPath() != null && u.getPath().matches("/j/[A-Za-z0-9]{6}");
        if (!ok) { toast(R.string.bad_qr); return; }

        String server = "https://" + u.getAuthority();
        // A code for a server other than the default or saved one opens only after confirmation.
        if (server.equalsIgnoreCase(defaultServer())
                || server.equalsIgnoreCase(prefs.getString("server", ""))) {
            open(u.toString());
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.other_server_title)
                .setMessage(getString(R.string.other_server_msg, u.getAuthority()))
                .setPositiveButton(R.string.other_server_open, (d, w) -> open(u.toString()))
                .setNegativeButton(R.string.other_server_cancel, null)
                .show();
    }

    private void openCode() {
        String url = saveServer();
        // Locale.ROOT keeps uppercasing fixed, so a Turkish locale cannot turn i into a dotted
        // capital that fails the pattern.
        String c = code.getText().toString().trim().toUpperCase(Locale.ROOT);
        // saveServer has already stored the server at this point, even when the code check below
        // then fails.
        if (url.isEmpty()) { toast(R.string.need_server); return; }
        if (!c.matches("[A-Z0-9]{6}")) { toast(R.string.need_code); return; }
        open(url + "/j/" + c);
    }

    /**
     * Saves what was typed and returns it normalised to the HOST ROOT, with no path
     * and no query, so a pasted attendee link ("…/j/CODE") does not end up with a
     * doubled "/j/" path once the code-entry route appends its own "/j/{code}".
     */
    private String saveServer() {
        String s = server.getText().toString().trim();
        if (!s.isEmpty()) {
            if (s.startsWith("http://")) s = "https://" + s.substring(7);
            else if (!s.startsWith("https://")) s = "https://" + s;
            while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
            Uri u = Uri.parse(s);
            s = u.getAuthority() == null ? "" : "https://" + u.getAuthority();
        }
        // An empty result is stored too, clearing the saved server, and the field is rewritten to
        // show the normalised value.
        prefs.edit().putString("server", s).apply();
        server.setText(s);
        return s;
    }

    private void open(String url) {
        startActivity(new Intent(this, WebActivity.class).putExtra("url", url));
    }

    private void toast(int res) {
        Toast.makeText(this, res, Toast.LENGTH_LONG).show();
    }
}
