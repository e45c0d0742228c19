/*
 * Hosts a CameraX PreviewView and binds a 16:9 preview plus an ImageAnalysis use case on the back
 * camera to a caller's LifecycleOwner. startCamera first checks the CAMERA permission; if it is
 * missing, it stores a retry closure and asks the delegate to request the permission. The host
 * must forward the result to onRequestPermissionsResult for the retry to run. Analysis frames
 * arrive on a single-thread executor that is shut down when the owner is destroyed and recreated
 * on the next start. Frames go to imageAnalysisDelegate, or are closed at once when none is set.
 */
package com.melvonix.tpg.driver.android.view.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout

import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.melvonix.tpg.driver.android.R

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

open class CameraViewFinder @JvmOverloads constructor(context: Context, attr: AttributeSet) : FrameLayout(context, attr) {
    /**
     * Runs the analyzer callbacks. startCamera replaces it with a new executor if an earlier
     * owner's destruction has shut it down.
     */
    private lateinit var cameraExecutor: ExecutorService
    private lateinit var viewFinder: PreviewView
    private var imageCapture: ImageCapture? = null
    internal var imageAnalysis: ImageAnalysis? = null
    /**
     * Holds a deferred startCamera call that waits on a permission result; it is cleared after any
     * result.
     */
    private var pendingAction: (() -> Unit)? = null
    var delegate: Delegate? = null
    var imageAnalysisDelegate: ImageAnalysisDelegate? = null

    interface Delegate {
        fun onPermissionRequired(cameraPreviewView: CameraViewFinder, permission: String)
    }
    interface ImageAnalysisDelegate {
        fun onImageUpdate(result: ImageProxy)
    }

    init {
        inflate(context, R.layout.view_camera_view_finder, this)
        viewFinder = findViewById(R.id.viewFinder)
        cameraExecutor = Executors.newSingleThreadExecutor()
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Counts the granted entries. For example, one permission with results [GRANTED] gives 1
        // == 1 and retries, while an empty results array for one permission gives 0 and drops the
        // action.
        val granted = grantResults.fold(0) { acc: Int, i: Int -> if (i == PackageManager.PERMISSION_GRANTED) acc + 1 else acc }
        if (granted == permissions.size) {
            pendingAction?.invoke()
        }
        // The action is cleared even on denial, so trying again needs a fresh startCamera call.
        pendingAction = null
    }

    fun startCamera(owner: LifecycleOwner) {
        // Check whether permission has already been granted
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingAction = { startCamera(owner) }
            delegate?.onPermissionRequired(this, Manifest.permission.CAMERA)
            return
        }

        if (cameraExecutor.isShutdown) {
            cameraExecutor = Executors.newSingleThreadExecutor()
        }
        // Captured in a local so the observer shuts down this exact executor, even if the field is
        // later replaced.
        val executor = cameraExecutor
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) executor.shutdown()
        })

        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)

        // The listener runs on the main executor, so building and binding the use cases happen on
        // the main thread.
        cameraProviderFuture.addListener({
            // Used to bind the lifecycle of cameras to the lifecycle owner
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()

            // Preview
            val preview = Preview.Builder().setTargetAspectRatio(AspectRatio.RATIO_16_9).build().also {
                it.setSurfaceProvider(viewFinder.surfaceProvider)
            }

            //ImageAnalysis
            imageAnalysis = ImageAnalysis.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_16_9)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            // With KEEP_ONLY_LATEST, frames that arrive while the analyzer is busy are dropped. No
            // new frame is delivered until the current ImageProxy is closed.
            imageAnalysis?.setAnalyzer(cameraExecutor, ImageAnalysis.Analyzer { imageProxy ->
                val delegate = imageAnalysisDelegate
                if (delegate == null) {
                    imageProxy.close()
                    return@Analyzer
                }
                // The delegate takes ownership of the proxy and must close it; otherwise analysis
                // stalls.
                imageAnalysisDelegate?.onImageUpdate(imageProxy)
            })

            // Select back camera as a default
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            // unbindAll removes use cases bound by an earlier call before rebinding. A binding
            // failure is only logged and leaves no use case bound.
            try {
                // Unbind use cases before rebinding
                cameraProvider.unbindAll()

                // Bind use cases to camera
                cameraProvider.bindToLifecycle(owner, cameraSelector, preview, imageAnalysis)

            } catch(exc: Exception) {
                Log.e("***", "Use case binding failed", exc)
            }
        }, ContextCompat.getMainExecutor(context))
    }
}
