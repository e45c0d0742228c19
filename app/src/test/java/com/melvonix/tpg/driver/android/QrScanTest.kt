package com.melvonix.tpg.driver.android

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.os.Environment
import android.view.View
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.tpg.common.android.view.form.StringForm
import com.melvonix.tpg.common.android.view.tpgconfirmationphoto.TpgConfirmationPhotoForm
import com.melvonix.tpg.driver.android.feature.qrscanner.QrScannerFragment
import com.melvonix.tpg.driver.android.feature.tpgdispatchorder.detail.TpgDispatchOrderDetailFragment
import com.melvonix.tpg.driver.android.feature.tpgdispatchorder.detail.TpgDispatchOrderDetailFragmentArgs
import com.melvonix.tpg.driver.android.feature.tpgdispatchorder.form.TpgDispatchOrderCompletionFormFragment
import com.melvonix.tpg.driver.android.view.qrscanner.QrCodeScannerView
import com.melvonix.tpg.gateway.Gateway
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The QR code the back camera shows fills the completion form, and the order completes with it (the gateway checks the code).
 * The camera-less device runs first, so the scan also shows that a new process finds the camera an earlier one lacked.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class QrScanTest : DriverAppTest() {

    @Test
    fun scannedCodeCompletesTheOrder() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        BackCamera.install()
        val activity = AppHost.signedInDriver()
        val (orderId, form) = openScanner(activity)

        // the scanner binds the back camera, which then shows the order's pickup code
        val analysis = { form.requireView().findViewById<QrCodeScannerView>(R.id.qrCodeScannerView).imageAnalysis }
        assertTrue(AppHost.waitFor { bound(activity, analysis()) })
        val code = Gateway.`object`(orderId).let { it.optString("pickupCode", it.optString("dropoffCode")) }
        BackCamera.showQrCode(analysis()!!, code)
        assertTrue(AppHost.waitFor { form.requireView().findViewById<StringForm>(R.id.completionCodeForm).model() == code })
        assertTrue(form.childFragmentManager.fragments.none { it is QrScannerFragment })

        // the confirmation photo: the camera app writes it to the file the form made
        form.requireView().findViewById<View>(R.id.tpgConfirmationPhotoForm).performClick()
        val capture = shadowOf(activity).nextStartedActivityForResult
        val photo = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        assertTrue(AppHost.waitFor { form.requireView().findViewById<TpgConfirmationPhotoForm>(R.id.tpgConfirmationPhotoForm).rawFile() != null })

        form.requireView().findViewById<View>(R.id.submitButton).performClick()
        assertTrue(AppHost.waitFor { Gateway.`object`(orderId).getString("dispatchStatus") == "COMPLETED" })
    }

    /** Runs first (by name): CameraX starts on a device without a camera, and the code is left to be typed. */
    @Test
    fun aDeviceWithoutACameraLeavesTheCodeToBeTyped() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = AppHost.signedInDriver()
        val form = openScanner(activity).second
        assertTrue(AppHost.waitFor { ProcessCameraProvider.getInstance(activity).isDone })
        assertFalse(bound(activity, form.requireView().findViewById<QrCodeScannerView>(R.id.qrCodeScannerView).imageAnalysis))
        assertTrue(AppHost.hasText(activity, "Enter QR ID manually"))
    }

    /** Opens Today's first order and its completion form, up to the QR scanner; returns the order's id and the form. */
    private fun openScanner(activity: DriverActivity): Pair<String, Fragment> {
        val today = AppHost.currentFragment(activity)!!.childFragmentManager.fragments[0]
        assertTrue(AppHost.waitFor { today.view?.findViewById<RecyclerView>(R.id.recyclerView)?.findViewHolderForAdapterPosition(0) != null })
        today.requireView().findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(AppHost.waitForScreen(activity, TpgDispatchOrderDetailFragment::class.java))
        val orderId = TpgDispatchOrderDetailFragmentArgs.fromBundle(AppHost.currentFragment(activity)!!.requireArguments()).tpgDispatchOrderId
        assertTrue(AppHost.waitFor { AppHost.view<View>(activity, R.id.actionContainer).visibility == View.VISIBLE })
        AppHost.view<View>(activity, R.id.completeActionButton).performClick()
        assertTrue(AppHost.waitForScreen(activity, TpgDispatchOrderCompletionFormFragment::class.java))
        val form = AppHost.currentFragment(activity)!!
        assertTrue(AppHost.waitFor { form.childFragmentManager.fragments.any { it is QrScannerFragment } })
        return orderId to form
    }

    /** CameraX has bound [analysis] to a camera. */
    private fun bound(activity: DriverActivity, analysis: ImageAnalysis?): Boolean {
        val cameras = ProcessCameraProvider.getInstance(activity)
        return analysis != null && cameras.isDone && cameras.get().isBound(analysis)
    }
}
