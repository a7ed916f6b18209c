/*
 * Pads a root view clear of system bars, cutouts and the keyboard; before Android 11 the
 * platform's fitsSystemWindows handles it instead.
 */
package be.evranex.app;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

final class Insets {
    private Insets() {}

    static void apply(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            view.setFitsSystemWindows(true);
            return;
        }
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            var sys = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            var ime = insets.getInsets(WindowInsets.Type.ime());
            // Bottom takes the larger inset, so a 48 px bar under an 800 px keyboard pads 800, not
            // 848.
            v.setPadding(sys.left, sys.top, sys.right,
                    Math.max(sys.bottom, ime.bottom));
            return WindowInsets.CONSUMED;
        });
    }
}
