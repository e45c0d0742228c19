/*
 * Shows a tappable photo field that lets the user take a picture or choose one from the gallery,
 * then shows it, scales it down and saves it to a file. A tap calls beginPhotoPicking, which
 * checks the permission and hands an Intent to the delegate. The host must forward its permission
 * result to onRequestPermissionsResult and its activity result to onActivityResult.
 * cameraOutputFile is state shared between these calls: it is set only when a camera capture
 * starts, so on return it selects the camera path or the gallery path. A picked image is rotated
 * per its EXIF data, subsampled, shown with Glide and compressed to the file that rawFile returns.
 */
package com.melvonix.tpg.common.android.view.form

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.net.toFile

import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.tpg.common.android.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class PhotoPickerForm(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), OMFileFormProtocol {

    /**
     * targetWidth and targetHeight are divisors for the decode sample size, while compressFormat
     * and quality apply only to the file that is saved.
     */
    data class Options(
        val targetWidth: Int = 1000,
        val targetHeight: Int = 1000,
        val compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
        val quality: Int = 80,
        var supportedSources: Array<Source> = arrayOf(Source.CAMERA, Source.GALLERY)
    )

    enum class Source {
        CAMERA,
        GALLERY
    }

    /**
     * The delegate launches the intents and requests permissions for the view. Without one, taps
     * do nothing visible.
     */
    interface PhotoPickerDelegate {
        fun onRequestCameraIntent(photoPickerForm: PhotoPickerForm, intent: Intent, outputFile: File)
        fun onRequestGalleryIntent(photoPickerForm: PhotoPickerForm, intent: Intent)
        fun onPhotoChange(photoPickerForm: PhotoPickerForm) {}
        fun onPermissionRequired(photoPickerForm: PhotoPickerForm, permission: String)
    }

    object PhotoPickerException : Exception("Unable to get photo from Intent result.")

    private var photoImageView: ImageView? = null
    private var hintTextView: TextView? = null
    internal var placeholder: Drawable? = null
    internal var file: File? = null
    protected var model: OMFile? = null
    /**
     * Holds the start action to retry once permission is granted. It is cleared before it runs, so
     * each stored retry runs at most once.
     */
    private var pendingAction: (() -> Unit)? = null
    /**
     * Non-null means the last flow started was the camera, and the result is then read from this
     * file instead of from the returned Intent.
     */
    private var cameraOutputFile: File? = null
    var delegate: PhotoPickerDelegate? = null
    val options = Options()

    init {

        val a = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.Firmament,
            0, 0
        )
        try {
            val viewLayoutId = a.getResourceId(R.styleable.Firmament_viewLayout, R.layout.form_photo_picker)
            if (viewLayoutId != 0) {
                View.inflate(context, viewLayoutId, this)
            }
        } finally {
            a.recycle()
        }

        // The views are found by name at runtime, so a custom viewLayout only needs views with
        // these ids. If an id is missing, the field stays null and every use of it is skipped.
        photoImageView = findViewById(context.resources.getIdentifier("photoImageView", "id", context.packageName))
        hintTextView = findViewById(context.resources.getIdentifier("hintTextView", "id", context.packageName))

        val pickerAttributes = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.PhotoPickerForm,
            0, 0
        )

        try {
            placeholder = pickerAttributes.getDrawable(R.styleable.PhotoPickerForm_placeholder)
            photoImageView?.setImageDrawable(placeholder)
            val scaleTypeName = pickerAttributes.getString(R.styleable.PhotoPickerForm_imageScaleType)
            // The attribute is read as a string. Only "1" to "6" pick a specific scale type, and a
            // missing or other value falls back to CENTER_CROP.
            photoImageView?.scaleType = when(scaleTypeName) {
                "1" -> ImageView.ScaleType.FIT_END
                "2" -> ImageView.ScaleType.FIT_START
                "3" -> ImageView.ScaleType.FIT_CENTER
                "4" -> ImageView.ScaleType.CENTER
                "5" -> ImageView.ScaleType.CENTER_CROP
                "6" -> ImageView.ScaleType.CENTER_INSIDE
                else -> ImageView.ScaleType.CENTER_CROP
            }
            val hintText = pickerAttributes.getString(R.styleable.PhotoPickerForm_hint)
            if (hintText != null) {
                hintTextView?.text = hintText
                hintTextView?.visibility = View.VISIBLE
            } else {
                hintTextView?.visibility = View.GONE
            }
        } finally {
            pickerAttributes.recycle()
        }

        setOnClickListener {
            beginPhotoPicking()
        }

    }

    /**
     * Wraps the parent state in a Bundle and adds the camera file as a URI string. This lets a
     * capture in progress find its output file after the view is recreated.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        bundle.putParcelable("instanceState", super.onSaveInstanceState())
        cameraOutputFile?.let {
            val fileUri = Uri.fromFile(it)
            bundle.putString("cameraOutputFile", fileUri.toString())
        }
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // A non-Bundle state was not written by onSaveInstanceState above, so it goes straight to
        // the parent.
        val bundle = state as? Bundle
        if (bundle == null) {
            super.onRestoreInstanceState(state)
            return
        }
        bundle.getString("cameraOutputFile")?.let {
            val fileUri = Uri.parse(it)
            cameraOutputFile = fileUri.toFile()
        }
        val instanceState = bundle.getParcelable<Parcelable>("instanceState")
        super.onRestoreInstanceState(instanceState)
    }

    /**
     * Shows an existing file, preferring its url over its uri, with the placeholder shown while it
     * loads. This sets model but not file, so rawFile still returns only a photo picked in this
     * view.
     */
    override fun configure(model: OMFile?) {
        this.model = model
        photoImageView?.let { imageView ->
            if (model != null) {
                Glide.with(context)
                    .load(model.url ?: model.uri)
                    .placeholder(placeholder)
                    .into(imageView)
            } else {
                imageView.setImageDrawable(placeholder)
            }
        }
    }

    override fun model(): OMFile? {
        // isValid here always returns true, so the configured model comes back unchanged unless a
        // subclass overrides isValid.
        return model.takeIf { isValid() }
    }

    override fun rawFile(): File? {
        return file
    }

    override fun displayErrors(errors: Array<FormError<OMFile>>) {
    }

    override fun isValid(): Boolean {
        return true
    }

    open fun allowsMultipleSelection(): Boolean {
        return false
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The retry runs only when every requested permission was granted. For example, one
        // request with one grant gives 1 == 1 and the action runs. Empty arrays give 0 == 0 and
        // also run it.
        val successCount = grantResults.count { it == PackageManager.PERMISSION_GRANTED }
        val action = pendingAction
        pendingAction = null
        if (successCount == permissions.size) {
            action?.also {
                it()
            }
        }
    }

    final override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Cancelled or failed results are ignored and leave the current photo unchanged.
        if (resultCode != Activity.RESULT_OK) return

        if (cameraOutputFile != null) {
            processCameraResult(data)
        } else {
            processGalleryResult(data)
        }
    }

    private fun processCameraResult(data: Intent?) {
        // The camera writes to the file given in the intent, so the returned Intent is not read
        // here.
        cameraOutputFile?.takeIf { it.path?.isNotBlank() == true }?.let {
            val bitmap = scaledBitmapFromPath(it.path ?: "")
            if (bitmap != null) {
                didPickBitmap(bitmap)
            }
        }
    }

    private fun processGalleryResult(data: Intent?) {
        // With multiple selection, the URIs come in clipData. Each item is processed in turn, so
        // each one replaces the shown photo and the saved file. A result with neither clipData nor
        // data throws PhotoPickerException.
        val itemCount = data?.clipData?.itemCount
        if (itemCount != null) {
            for (i in 0 until itemCount) {
                val uri = data?.clipData?.getItemAt(i)?.uri
                if (uri != null) {
                    processUri(uri)
                }
            }
        } else if (data?.data != null) {
            processUri(uri = data.data!!)
        } else {
            throw PhotoPickerException
        }
    }

    private fun processUri(uri: Uri) {
        // The content is first copied to a local file because the EXIF reader and the decoder
        // below both work from a file path.
        val inputStream = context.contentResolver.openInputStream(uri) ?: throw PhotoPickerException
        val outputFile = createTemporaryFile(context, Bitmap.CompressFormat.JPEG)
        inputStream.use { input ->
            outputFile.outputStream().use { input.copyTo(it) }
        }
        val bitmap = scaledBitmapFromPath(outputFile.path)
        if (bitmap != null) {
            didPickBitmap(bitmap)
        }
    }

    private fun beginPhotoPicking() {
        // One supported source starts it directly. With zero or several entries, the dialog shows
        // its two fixed rows: row 0 starts the camera and row 1 the gallery.
        if (options.supportedSources.size == 1) {
            when (options.supportedSources.first()) {
                Source.CAMERA -> startCameraIntent()
                Source.GALLERY -> startGalleryIntent()
            }
        } else {
            val actions = arrayOf<String>(
                "Take photo",
                "Choose photo from Gallery"
            )
            val adapter = object : ArrayAdapter<String>(context, R.layout.cell_photo_picker_source, actions){
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    // Reuses convertView when the list offers one. The icon is chosen by row
                    // position to match the fixed order of actions.
                    val rootView = convertView ?: LayoutInflater.from(context)
                        .inflate(R.layout.cell_photo_picker_source, parent, false)
                    rootView.findViewById<TextView>(R.id.titleTextView).apply {
                        text = getItem(position)
                    }
                    rootView.findViewById<ImageView>(R.id.iconImageView).apply {
                        setImageResource(if (position == 0) R.drawable.ic_camera else R.drawable.ic_photo_library)
                        setColorFilter(ContextCompat.getColor(context, R.color.colorBlack1))
                    }
                    return rootView
                }

            }
            AlertDialog.Builder(context)
                .setAdapter(adapter) { dialog, id ->
                    when (id) {
                        0 -> startCameraIntent()
                        else -> startGalleryIntent()
                    }
                    dialog.dismiss()
                }
                .setNegativeButton("Cancel") { d, _ ->
                    d.dismiss()
                }
                .show()
        }
    }

    private fun startCameraIntent() {
        // Without the permission, the start is saved as a retry and the delegate is asked to
        // request it. onRequestPermissionsResult later runs the retry.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingAction = {
                startCameraIntent()
            }
            delegate?.onPermissionRequired(this, Manifest.permission.CAMERA)
            return
        }
        val outputFile = createTemporaryFile(context, Bitmap.CompressFormat.JPEG)
        // Set before the intent goes out, so onActivityResult and a saved state both know a camera
        // result is expected.
        cameraOutputFile = outputFile
        delegate?.onRequestCameraIntent(this, cameraIntent(context, outputFile), outputFile)
    }

    private fun startGalleryIntent() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingAction = {
                startGalleryIntent()
            }
            delegate?.onPermissionRequired(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            return
        }
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        if (allowsMultipleSelection()) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true)
        }
        // Clearing this makes the next activity result take the gallery path.
        cameraOutputFile = null
        delegate?.onRequestGalleryIntent(this, intent)
    }

    private fun didPickBitmap(bitmap: Bitmap) {
        // Display, saving and the delegate call all run in the Main block. file is assigned before
        // onPhotoChange, so the delegate can already read the new file through rawFile.
        GlobalScope.launch {
            val requestOptions = RequestOptions()
                .placeholder(placeholder)
                .error(placeholder)
                .centerCrop()
            withContext(Dispatchers.Main) {
                photoImageView?.let {
                    Glide.with(context)
                        .load(bitmap)
                        .apply(requestOptions)
                        .into(it)
                }
                file = saveBitmapToFile(bitmap)
                delegate?.onPhotoChange(this@PhotoPickerForm)
            }
        }
    }

    private fun scaledBitmapFromPath(path: String): Bitmap? {

        // The matrix stays null only when reading EXIF throws. A normal orientation still builds a
        // 0° matrix, so createBitmap below still runs.
        var matrix: Matrix? = null
        try {
            val exifInterface = ExifInterface(path)
            val rotation = when (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90F
                ExifInterface.ORIENTATION_ROTATE_180 -> 180F
                ExifInterface.ORIENTATION_ROTATE_270 -> 270F
                else -> 0F
            }
            matrix = Matrix().apply { preRotate(rotation) }
        } catch (e: IOException) {
            // unreadable EXIF data: the image is left unrotated
        }

        val opts = BitmapFactory.Options()
        // This first decode uses default options and is done only to fill outWidth and outHeight
        // for the sample size below.
        BitmapFactory.decodeFile(path, opts)

        val imageWidth = opts.outWidth
        val imageHeight = opts.outHeight
        val optimalWidth = options.targetWidth
        val optimalHeight = options.targetHeight

        // Integer division chooses how coarsely to subsample. For example, a 4000×3000 image with
        // a 1000×1000 target gives max(4, 3) = 4, so it decodes at about 1000×750. An image
        // smaller than the target gives 0, which decodes at full size.
        opts.inSampleSize = max(imageWidth/optimalWidth, imageHeight/optimalHeight)
        var bitmap = BitmapFactory.decodeFile(path, opts)
        if (matrix != null && bitmap != null) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }

        return bitmap
    }

    /**
     * Writes to a new output file on each call, in the configured format and quality, and returns
     * that file for the caller to store in file.
     */
    internal suspend fun saveBitmapToFile(bitmap: Bitmap): File {
        val file = createPickerOutputFile(context, options.compressFormat)
        val outStream: FileOutputStream?
        outStream = FileOutputStream(file)
        bitmap.compress(options.compressFormat, options.quality, outStream)
        outStream.close()
        return file
    }
}
