/*
 * Registers a back-facing camera with Robolectric's camera service and hands ImageAnalysis single
 * YUV frames whose luminance plane carries a QR code. install builds shadow camera
 * characteristics, including the stream map from streams, and adds them to the CameraManager under
 * id "0", so it has to run before the app asks for its cameras. showQrCode builds one frame with
 * frame, wraps it in a reader that gives it out once, and calls the analysis's own image-available
 * listener with that reader. The frame then reaches the analyzer along the same path a sensor
 * frame would.
 */
package com.melvonix.tpg.driver.android

import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.Image
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.nio.ByteBuffer
import java.util.concurrent.Executor

/**
 * Stand-in for the device's back camera, in the host's part: a camera that Robolectric's camera
 * service lists, so CameraX finds it and binds the app's use cases, and the frames it shows to
 * ImageAnalysis. A frame is a YUV image whose luminance holds a QR code; it reaches the analysis
 * the way a camera frame does, through the listener ImageAnalysis sets on its image reader.
 */
object BackCamera {
    /**
     * Size of every frame that showQrCode produces. The reader, the Image and the ImageProxy all
     * report it, and frame derives its plane lengths and strides from it.
     */
    private const val WIDTH = 640
    private const val HEIGHT = 480

    fun install() {
        // The characteristics start empty and get their values through the shadow, so each key the
        // camera pipeline reads has to be set below.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1920, 1080))
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams())
        }
        // The camera is registered on the application's CameraManager, which is the service
        // CameraX reads its camera list from.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    /** Output sizes for JPEG (BLOB), the preview (IMPLEMENTATION_DEFINED) and YUV_420_888, at 30 fps; small ones fit the host's display. */
    private fun streams(): StreamConfigurationMap {
        val sizes = listOf(1920 to 1080, 1280 to 720, 640 to 480, 320 to 240, 320 to 180)
        val halFormats = listOf(0x21, 0x22, 0x23)
        // Formats form the outer loop and sizes the inner one, so each list has 3 x 5 = 15 entries
        // in the same order. The three arrays below therefore line up entry for entry.
        fun <T> each(make: (Int, Int, Int) -> T) = halFormats.flatMap { f -> sizes.map { (w, h) -> make(f, w, h) } }
        // The last argument false marks every configuration as an output stream.
        val configurations = each { f, w, h -> StreamConfiguration(f, w, h, false) }.toTypedArray()
        // 33,333,333 ns per frame is 1/30 s, which gives 30 fps for every format and size. A stall
        // of 0 adds no extra delay.
        val minFrameDurations = each { f, w, h -> StreamConfigurationDuration(f, w, h, 33_333_333L) }.toTypedArray()
        val stallDurations = each { f, w, h -> StreamConfigurationDuration(f, w, h, 0L) }.toTypedArray()
        return StreamConfigurationMap(configurations, minFrameDurations, stallDurations,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, false)
    }

    /** Shows [analysis] one frame with a QR code holding [text]. */
    fun showQrCode(analysis: ImageAnalysis, text: String) {
        val frame = frame(text)
        // The reader only serves acquire calls. Its listener setters do nothing because the
        // analysis's listener is called directly below, and it has no surface.
        val reader = object : ImageReaderProxy {
            var taken = false
            // taken flips on the first call, so the first acquire returns the frame and every
            // later one returns null. Both acquire methods share the flag, so the analyzer gets
            // exactly one frame for each showQrCode call.
            override fun acquireLatestImage(): ImageProxy? = frame.takeUnless { taken }.also { taken = true }
            override fun acquireNextImage(): ImageProxy? = acquireLatestImage()
            override fun close() {}
            override fun getHeight() = HEIGHT
            override fun getWidth() = WIDTH
            override fun getImageFormat() = ImageFormat.YUV_420_888
            override fun getMaxImages() = 4
            override fun getSurface() = null
            override fun setOnImageAvailableListener(listener: ImageReaderProxy.OnImageAvailableListener, executor: Executor) {}
            override fun clearOnImageAvailableListener() {}
        }
        // Reads ImageAnalysis's private analyzer field by reflection. getDeclaredField throws
        // NoSuchFieldException when the class has no field of that name, and the cast fails unless
        // the analyzer implements the listener interface.
        val listener = ImageAnalysis::class.java.getDeclaredField("mImageAnalysisAbstractAnalyzer")
            .apply { isAccessible = true }.get(analysis) as ImageReaderProxy.OnImageAvailableListener
        listener.onImageAvailable(reader)
    }

    private fun frame(text: String): ImageProxy {
        // The matrix is 400x400, so centring gives left = (640 - 400) / 2 = 120 and top = (480 -
        // 400) / 2 = 40. Its modules cover columns 120..519 and rows 40..439.
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        // The light background (0xC8, 200) and dark modules (0x20, 32) give the decoder a
        // high-contrast code.
        val luminance = ByteArray(WIDTH * HEIGHT) { 0xC8.toByte() }
        val left = (WIDTH - code.width) / 2
        val top = (HEIGHT - code.height) / 2
        for (y in 0 until code.height) for (x in 0 until code.width) {
            // The index is row-major with a row stride of WIDTH. For example, module (0, 0) lands
            // at 40 * 640 + 120 = 25720.
            if (code[x, y]) luminance[(top + y) * WIDTH + left + x] = 0x20
        }
        fun plane(bytes: ByteArray, rowStride: Int) = object : Image.Plane() {
            override fun getRowStride() = rowStride
            override fun getPixelStride() = 1
            // Each call wraps the array anew, so every reader of a plane gets its own position and
            // limit over the same bytes.
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }
        // Both chroma planes are 320x240 = 76800 bytes of 0x80, the neutral chroma value, so the
        // picture is grey. U and V can share one array because nothing writes to it.
        val chroma = ByteArray(WIDTH * HEIGHT / 4) { 0x80.toByte() }
        val planes = arrayOf(plane(luminance, WIDTH), plane(chroma, WIDTH / 2), plane(chroma, WIDTH / 2))
        val timestamp = System.nanoTime()
        val image = object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = WIDTH
            override fun getHeight() = HEIGHT
            override fun getTimestamp() = timestamp
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = planes
            override fun close() {}
        }
        val info = object : ImageInfo {
            override fun getTagBundle() = TagBundle.emptyBundle()
            override fun getTimestamp() = timestamp
            override fun getRotationDegrees() = 0
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }
        return object : ImageProxy {
            /**
             * The crop starts as the full frame, and setCropRect(null) resets it to the full
             * frame.
             */
            private var cropRect = Rect(0, 0, WIDTH, HEIGHT)
            /**
             * Closing does nothing, so the frame's objects stay readable after the analysis closes
             * it.
             */
            override fun close() {}
            override fun getCropRect() = cropRect
            override fun setCropRect(rect: Rect?) { cropRect = rect ?: Rect(0, 0, WIDTH, HEIGHT) }
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getHeight() = HEIGHT
            override fun getWidth() = WIDTH
            /**
             * Each call creates new PlaneProxy wrappers that read stride and buffer from the
             * Image's planes.
             */
            override fun getPlanes(): Array<ImageProxy.PlaneProxy> = planes.map { plane ->
                object : ImageProxy.PlaneProxy {
                    override fun getRowStride() = plane.rowStride
                    override fun getPixelStride() = plane.pixelStride
                    override fun getBuffer() = plane.buffer
                }
            }.toTypedArray()
            override fun getImageInfo() = info
            override fun getImage() = image
        }
    }
}
