/*
 * Helpers for photo capture. Two functions each create an empty file with a unique name and a
 * suffix that follows the compression format. createTemporaryFile puts it under the app's external
 * Pictures directory and createPickerOutputFile puts it in internal cache storage. cameraIntent
 * builds an image-capture intent that writes to such a file through a FileProvider URI, so the
 * file must lie in a path that provider exposes.
 */
package com.melvonix.tpg.common.android.view.form

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap.CompressFormat
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

internal fun createTemporaryFile(
    context: Context,
    compressFormat: CompressFormat
): File {
    // Formats other than the three listed get an empty suffix, so the file has no extension.
    val extension = when (compressFormat) {
        CompressFormat.JPEG -> ".jpg"
        CompressFormat.PNG -> ".png"
        CompressFormat.WEBP -> ".webp"
        else -> ""
    }

    // The random UUID prefix avoids name clashes. If getExternalFilesDir returns null,
    // createTempFile falls back to the system temporary directory.
    return File.createTempFile(
        UUID.randomUUID().toString(),
        extension,
        context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    )
}

internal fun createPickerOutputFile(
    context: Context,
    compressFormat: CompressFormat
): File {
    val extension = when (compressFormat) {
        CompressFormat.JPEG -> ".jpg"
        CompressFormat.PNG -> ".png"
        CompressFormat.WEBP -> ".webp"
        else -> ""
    }

    return File.createTempFile(
        UUID.randomUUID().toString(),
        extension,
        context.cacheDir
    )
}

fun cameraIntent(context: Context, outputFile: File) = with(Intent(MediaStore.ACTION_IMAGE_CAPTURE)) {
    apply {
        try {
            // The output URI is only attached when some activity can handle the capture intent
            takeIf { resolveActivity(context.packageManager) == null }
                ?: putExtra(
                    MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                        context, context.packageName + ".fileprovider", outputFile
                    )
                )
        } catch (exception: Exception) {
            // getUriForFile throws when the file lies outside the provider's configured paths. The
            // message is then shown in a dialog that can't be cancelled, and the intent is still
            // returned without an output extra.
            AlertDialog.Builder(context).apply {
                setCancelable(false)
                setTitle("Error")
                setMessage(exception.localizedMessage)
                setPositiveButton("OK") { dialog, _ -> dialog?.dismiss() }
            }.show()
        }
    }
}
