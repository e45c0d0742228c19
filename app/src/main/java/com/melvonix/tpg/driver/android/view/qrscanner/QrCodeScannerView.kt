/*
 * Passes each camera frame from CameraViewFinder to an ML Kit barcode scanner that only looks for
 * QR codes, and reports the decoded text to a listener. The view sets itself as its own analysis
 * delegate when it is built, so frames arrive in onImageUpdate. Each ImageProxy is closed either
 * at once, when it has no image, or after the scan task finishes, whether the scan succeeded or
 * failed.
 */
package com.melvonix.tpg.driver.android.view.qrscanner

import android.content.Context
import android.util.AttributeSet

import androidx.camera.core.ImageProxy

import com.melvonix.tpg.driver.android.view.camera.CameraViewFinder
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

class QrCodeScannerView(context: Context, attr: AttributeSet)
    : CameraViewFinder(context, attr), CameraViewFinder.ImageAnalysisDelegate {

    interface ResultListener {
        fun onBarcodeDetected(scannerView: QrCodeScannerView, barcodes: Array<String>)
        fun onBarcodeDetectionFailure(scannerView: QrCodeScannerView, error: Exception)
    }

    var resultListener: ResultListener? = null

    /**
     * Built on first use, so a view that never gets a frame never creates a scanner client.
     */
    private val scanner: BarcodeScanner by lazy {
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
        BarcodeScanning.getClient(options)
    }

    init {
        imageAnalysisDelegate = this
    }

    override fun onImageUpdate(result: ImageProxy) {
        // A frame with no media image is closed right away, because CameraX does not deliver the
        // next frame until this one is closed.
        val image = result.image ?: run {
            result.close()
            return
        }

        val imageInfo = result.imageInfo
        val inputImage = InputImage.fromMediaImage(image, imageInfo.rotationDegrees)

        scanner.process(inputImage)
            .addOnSuccessListener { barcodes ->
                if (barcodes.isEmpty()) {
                    // An empty result does not notify the listener.
                    return@addOnSuccessListener
                }
                // Barcodes with no displayValue are dropped, so the array can be empty even though
                // barcodes were found.
                resultListener?.onBarcodeDetected(this, barcodes.mapNotNull { it.displayValue }.toTypedArray())
            }
            .addOnFailureListener {
                resultListener?.onBarcodeDetectionFailure(this, it)
            }
            .addOnCompleteListener {
                // Closing here keeps the frame open until ML Kit has finished reading it.
                result.close()
            }
    }
}
