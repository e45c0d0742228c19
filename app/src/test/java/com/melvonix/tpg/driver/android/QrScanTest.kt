package com.melvonix.tpg.driver.android

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.os.Environment
import android.view.View
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.tpg.common.android.view.form.StringForm
import com.melvonix.tpg.common.android.view.tpgconfirmationphoto.TpgConfirmationPhotoForm
import com.melvonix.tpg.driver.android.feature.qrscanner.QrScannerFragment
import com.melvonix.tpg.driver.android.feature.tpgdispatchorder.detail.TpgDispatchOrderDetailFragment
import com.melvonix.tpg.driver.android.feature.tpgdispatchorder.detail.TpgDispatchOrderDetailFragmentArgs
import com.melvonix.tpg.driver.android.feature.tpgdispatchorder.form.TpgDispatchOrderCompletionFormFragment
import com.melvonix.tpg.driver.android.view.qrscanner.QrCodeScannerView
import com.melvonix.tpg.gateway.Gateway
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J15: the QR code the back camera shows fills the completion form, and the order completes with it (the gateway checks the code). */
@RunWith(RobolectricTestRunner::class)
class QrScanTest : DriverAppTest() {

    @Test
    fun scannedCodeCompletesTheOrder() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        BackCamera.install()
        val activity = AppHost.signedInDriver()
        val today = AppHost.currentFragment(activity)!!.childFragmentManager.fragments[0]
        assertTrue(AppHost.waitFor { today.view?.findViewById<RecyclerView>(R.id.recyclerView)?.findViewHolderForAdapterPosition(0) != null })
        today.requireView().findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(AppHost.waitForScreen(activity, TpgDispatchOrderDetailFragment::class.java))
        val orderId = TpgDispatchOrderDetailFragmentArgs.fromBundle(AppHost.currentFragment(activity)!!.requireArguments()).tpgDispatchOrderId
        assertTrue(AppHost.waitFor { AppHost.view<View>(activity, R.id.actionContainer).visibility == View.VISIBLE })
        AppHost.view<View>(activity, R.id.completeActionButton).performClick()
        assertTrue(AppHost.waitForScreen(activity, TpgDispatchOrderCompletionFormFragment::class.java))
        val form = AppHost.currentFragment(activity)!!

        // the scanner binds the back camera, which then shows the order's pickup code
        assertTrue(AppHost.waitFor { form.childFragmentManager.fragments.any { it is QrScannerFragment } })
        val analysis = { form.requireView().findViewById<QrCodeScannerView>(R.id.qrCodeScannerView).imageAnalysis }
        val cameras = ProcessCameraProvider.getInstance(activity)
        assertTrue(AppHost.waitFor { analysis() != null && cameras.isDone && cameras.get().isBound(analysis()!!) })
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
}
