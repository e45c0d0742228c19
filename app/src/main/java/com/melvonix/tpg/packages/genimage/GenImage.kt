/*
 * Represents a generated image stored as an OMFile under the "gen_images" path. It can be built
 * from an existing file, from JSON, or from a Bitmap. The Bitmap is written to a temporary file
 * and then attached.
 */
package com.melvonix.tpg.packages.genimage

import android.graphics.Bitmap
import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.firmament.identity.User
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

class GenImage: OMFile {
    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String
            get() = "gen_images"

    }

    constructor(
        file: File,
        mimeType: String,
        user: User? = OMUniverse.shared().currentUser?.user
    ) : super(file, mimeType, user?.id)

    constructor(
        bitmap: Bitmap,
        mimeType: String,
        user: User? = OMUniverse.shared().currentUser?.user
    ) : super(ownerUuid = user?.id) {

        // Only "image/png" selects PNG. Any other type, such as "image/webp", is compressed as
        // JPEG, but the given mimeType is still what setFile records.
        val imageFormat: Pair<Bitmap.CompressFormat, String> = when(mimeType) {
            "image/png" -> Bitmap.CompressFormat.PNG to ".png"
            else -> Bitmap.CompressFormat.JPEG to ".jpeg"
        }

        // A random UUID name avoids clashes in the app's cache directory.
        val tempImagePath = File.createTempFile(UUID.randomUUID().toString(), imageFormat.second, OMUniverse.shared().context.cacheDir)

        // Quality 100 is the highest. The use block closes the stream before the file is attached.
        FileOutputStream(tempImagePath).use { bitmap.compress(imageFormat.first, 100, it) }

        this.setFile(tempImagePath, mimeType)
    }

    constructor(json: JSONObject) : super(json)
}
