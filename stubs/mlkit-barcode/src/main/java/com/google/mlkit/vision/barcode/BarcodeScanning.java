/*
 * Stand-in for ML Kit barcode scanning, whose served package ships native code for Android devices
 * only: a scanner that decodes QR codes from the image's luminance with ZXing, on a background
 * thread, and answers through a Play services Task as ML Kit does.
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BarcodeScanning {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return image -> {
            TaskCompletionSource<List<Barcode>> source = new TaskCompletionSource<>();
            EXECUTOR.execute(() -> {
                try {
                    source.setResult(decode(options, image));
                } catch (Exception e) {
                    source.setException(e);
                }
            });
            return source.getTask();
        };
    }

    private static List<Barcode> decode(BarcodeScannerOptions options, InputImage image) throws Exception {
        List<Barcode> barcodes = new ArrayList<>();
        if ((options.formats & Barcode.FORMAT_QR_CODE) == 0) {
            return barcodes;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.luminance, image.getWidth(),
                image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
        Map<DecodeHintType, Object> hints = Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            if (result.getBarcodeFormat() == BarcodeFormat.QR_CODE) {
                barcodes.add(new Barcode(result.getText()));
            }
        } catch (NotFoundException e) {
            // no QR code in this frame: an empty list, as ML Kit answers
        }
        return barcodes;
    }
}
