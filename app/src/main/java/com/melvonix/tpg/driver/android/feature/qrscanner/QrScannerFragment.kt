/*
 * Shows a camera QR scanner, hands the first decoded QR strings to whoever set resultAction, and
 * then removes itself from its parent fragment. When the view is created, it registers itself with
 * the QrCodeScannerView as both camera delegate and result listener, then starts the camera. A
 * camera permission request goes out under REQUEST_CODE_CAMERA_PERMISSION, and the answer arrives
 * in onRequestPermissionsResult. That handler closes the scanner on any denial and otherwise
 * forwards the result to the view. Tapping the skip container also removes the fragment, and
 * resultAction is not called.
 */
package com.melvonix.tpg.driver.android.feature.qrscanner

import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.melvonix.tpg.common.android.remove
import com.melvonix.tpg.driver.android.R
import com.melvonix.tpg.driver.android.view.camera.CameraViewFinder
import com.melvonix.tpg.driver.android.view.qrscanner.QrCodeScannerView
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning

class QrScannerFragment : Fragment(),
    QrCodeScannerView.ResultListener,
    CameraViewFinder.Delegate {

    // region Property
    // Internal

    companion object {
        /**
         * Tags the request made in onPermissionRequired so onRequestPermissionsResult can pick out
         * its own answer; results with other codes fall through the when untouched.
         */
        private const val REQUEST_CODE_CAMERA_PERMISSION = 1
    }

    /**
     * Restricts detection to the QR code format only.
     */
    private val scannerOptions = BarcodeScannerOptions.Builder()
        .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
        .build()

    private val scanner: BarcodeScanner by lazy {
        return@lazy BarcodeScanning.getClient(scannerOptions)
    }

    /**
     * Set on the first detection and never reset, so one fragment instance invokes resultAction at
     * most once.
     */
    private var resultDelivered = false

    // Public
    // Events

    var resultAction: ((Array<String>) -> Unit)? = null
    // endregion

    // region Life cycle

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_qr_scanner, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setSpannableSkipText()
        // Skipping closes the scanner without invoking resultAction, so a caller waiting for codes
        // receives nothing.
        requireView().findViewById<FrameLayout>(R.id.skipScanningContainer).setOnClickListener{
            parentFragment?.remove(this)
        }
        requireView().findViewById<QrCodeScannerView>(R.id.qrCodeScannerView).run {
            delegate = this@QrScannerFragment
            resultListener = this@QrScannerFragment
            startCamera(this@QrScannerFragment)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            REQUEST_CODE_CAMERA_PERMISSION -> {
                // Counts granted entries. For example, with 2 permissions and one denied, grantedCount is
                // 1, which is not 2, so the scanner is closed.
                val grantedCount = grantResults.map {
                    return@map if (it == PackageManager.PERMISSION_GRANTED) {
                        1
                    } else {
                        0
                    }
                }.sum()
                // An empty permissions array gives a count of 0 against a size of 0, so it passes
                // as fully granted and is forwarded.
                if (grantedCount != permissions.size) {
                    parentFragment?.remove(this)
                    return
                }
                // Only a fully granted result reaches the scanner view; any denial returns above
                // and never gets here.
                requireView().findViewById<QrCodeScannerView>(R.id.qrCodeScannerView)
                    .onRequestPermissionsResult(
                        requestCode, permissions, grantResults
                    )
            }
        }
    }
    // endregion

    // region Camera View Finder Delegate

    override fun onPermissionRequired(cameraPreviewView: CameraViewFinder, permission: String) {
        // Asks for the single permission named by the view finder; the answer returns to
        // onRequestPermissionsResult under this request code.
        requestPermissions(arrayOf(permission), REQUEST_CODE_CAMERA_PERMISSION)
    }
    // endregion

    // region QR Code Scanner Delegate

    override fun onBarcodeDetected(scannerView: QrCodeScannerView, barcodes: Array<String>) {
        // The result is delivered first and only once; later detections are ignored. Removal is
        // skipped if the fragment is already detached.
        if (resultDelivered) return
        resultDelivered = true
        resultAction?.invoke(barcodes)
        if (isAdded) {
            parentFragment?.remove(this)
        }
    }

    override fun onBarcodeDetectionFailure(scannerView: QrCodeScannerView, error: Exception) {
        // Failures are only logged and resultDelivered stays false, so a later successful
        // detection can still deliver a result and close the fragment.
        Log.d("QRScanner", "Barcode detection failure: ${error.localizedMessage}")
    }
    // endregion

    // region Helper

    private fun setSpannableSkipText() {
        val builder = SpannableStringBuilder()
        // The phrase is 20 characters, so both spans cover 0..20 here; after the 10-character
        // prompt is appended ahead of it, they cover 10..30 of the final text.
        val text = "Enter QR ID manually"
        val clickTarget = SpannableString(text)
        // No ClickableSpan is used; the tap is handled by the click listener on
        // skipScanningContainer.
        clickTarget.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, 0)
        clickTarget.setSpan(UnderlineSpan(), 0, text.length, 0)

        val promptText = SpannableString("No QR ID? ")
        val suffix = SpannableString(".")
        builder
            .append(promptText)
            .append(clickTarget)
            .append(suffix)

        // SPANNABLE keeps the bold and underline spans on the text the TextView stores.
        requireView().findViewById<TextView>(R.id.skipTextView).setText(
            builder,
            TextView.BufferType.SPANNABLE
        )
    }
    // endregion

}
