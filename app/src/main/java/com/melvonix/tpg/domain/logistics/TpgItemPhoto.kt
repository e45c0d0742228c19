/*
 * Represents a photo file attached to a transported item. It extends OMFile with a reference back
 * to that item. A photo is built either from a local file and MIME type for a new upload, owned by
 * the current user unless another is passed, or from stored JSON. toJson adds the item link to
 * OMFile's own output.
 */
package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.firmament.identity.User
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONObject
import java.io.File

class TpgItemPhoto : OMFile {
    companion object: OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "tpg_item_photos"
    }

    // New upload convenience constructor
    constructor(
        file: File,
        mimeType: String,
        user: User? = OMUniverse.shared().currentUser?.user
    ) : super(
        file, mimeType, user?.id
    )

    // TPG specific field
    var item: OMReference<TpgItem>? = null

    // JSON Serialization
    constructor(json: JSONObject) : super(json) {
        // OMFile init handles basic fields
        this.item = json.optJSONObject("item")?.let { OMReference(it.getString("id").uuidOrThrow, TpgItem::class.java) }
    }

    override fun toJson(): JSONObject {
        val json = super.toJson() // OMFile serialization
        // A null item removes the key through put rather than writing null, and the JSON
        // constructor then leaves item null.
        return json.put("item", item?.toJson())
    }
}
