/*
 * Stand-in for ML Kit's barcode (its served package ships native code for Android devices only):
 * a decoded code and its text.
 */
package com.google.mlkit.vision.barcode;

public class Barcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String displayValue;

    Barcode(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }
}
