// Stands in for Google Play services (see README): the code scanner has no camera here; a caller
// puts a code in front of it instead.
package com.google.mlkit.vision.codescanner;

import android.content.Context;

public final class GmsBarcodeScanning {
    private static String inFront;

    private GmsBarcodeScanning() {}

    /** Puts a code with this raw text in front of the scanner; the next scan reads it. */
    public static synchronized void putInFront(String rawValue) {
        inFront = rawValue;
    }

    static synchronized String takeFromFront() {
        String raw = inFront;
        inFront = null;
        return raw;
    }

    public static GmsBarcodeScanner getClient(Context context) {
        return new GmsBarcodeScanner();
    }

    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return new GmsBarcodeScanner();
    }
}
