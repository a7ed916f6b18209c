// Stands in for Google Play services (see README).
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;

public class GmsBarcodeScanner implements OptionalModuleApi {
    /** Reads the code in front of the scanner; with none there the scan fails as a cancelled
     *  scan does. */
    public Task<Barcode> startScan() {
        String raw = GmsBarcodeScanning.takeFromFront();
        return raw == null
                ? new Task<>(null, new Exception("Scan cancelled"))
                : new Task<>(new Barcode(raw), null);
    }
}
