package com.melvonix.firmament.filestorage

import android.net.Uri

import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol

import java.io.File
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

/**
 * File representation within the Firmament framework.
 *
 * Contains information about the file and its storage URL.
 */
open class OMFile : OMObject {
    /** Mimetype */
    var mimetype: String? = null

    /** Size of the file in bytes; `null` if unknown */
    var size: Long? = null

    /** Public thumbnail URL; optional */
    var preview: String? = null

    /** Internal secure server resource URL; optional. Files downloaded from this URL are cached locally. */
    var url: String? = null

    /** Internal local URI. This URI only exists on the current device. */
    var uri: Uri? = null
        /**
         * Only setUri(), setFile() and JSON decoding assign this.
         */
        private set

    /**
     * Creates a file from a local file.
     *
     * @param file The input file.
     * @param mimetype Mimetype.
     * @param ownerUuid Owner UUID.
     * @param groupUuid Owner group UUID.
     * @param permissions Permissions bitmask.
     */
    constructor(
        file: File,
        mimetype: String,
        ownerUuid: UUID? = null,
        groupUuid: UUID? = null,
        permissions: Int = 755
    ) : super(
        ownerUuid = ownerUuid,
        groupUuid = groupUuid,
        permissions = permissions
    ) {
        this.title = this.title ?: file.name
        this.setFile(file, mimetype)
    }

    /**
     * @param mimetype MIME type descriptor.
     * @param size File size in bytes (optional).
     * @param preview Preview URL (optional).
     * @param url URL of the file in storage.
     * @param ownerUuid Owner UUID.
     * @param groupUuid Owner group UUID.
     * @param permissions Permissions bitmask.
     */
    constructor(
        mimetype: String? = null, // TODO: mimetype enum?
        size: Int? = null,
        preview: String? = null,
        url: String? = null,
        ownerUuid: UUID? = null,
        groupUuid: UUID? = null,
        permissions: Int = 755
    ) : super(
        ownerUuid = ownerUuid,
        groupUuid = groupUuid,
        permissions = permissions
    ) {
        this.mimetype = mimetype
        this.size = size?.toLong()
        this.preview = preview
        this.url = url
    }

    /**
     * Decodes OMFile from a JSONObject.
     *
     * @param json The JSONObject to decode from.
     */
    @Throws(JSONException::class)
    constructor(json: JSONObject) : super(json) {
        mimetype = json.optStringOrNull("mimetype")
        // A missing or null "size" decodes as null, so an unknown size stays unknown.
        size = if (json.isNull("size")) null else json.optLong("size", 0L)
        preview = json.optStringOrNull("preview")
        url = json.optStringOrNull("url")
        // Decode the local URI if present
        if (json.has("uri")) {
            val uriString = json.optStringOrNull("uri")
            if (uriString != null) {
                uri = Uri.parse(uriString)
            }
        }
    }

    /**
     * The companion supplies the API path "files" used for universe sync.
     */
    companion object : OMObjectProtocol.UniverseSyncSupporting {
        /** Path for syncing the universe in the API. */
        override val path: String = "files"
    }

    /**
     * Sets the URI associated with the file.
     *
     * @param uri Content URI/URL.
     * @param title File name with extension.
     * @param mimetype MIME type.
     */
    fun setUri(uri: Uri, title: String, mimetype: String) {
        this.uri = uri
        this.title = title
        this.mimetype = mimetype
    }

    /**
     * Sets the file stored in this object.
     *
     * @param file The input file.
     * @param mimetype MIME type.
     */
    fun setFile(file: File, mimetype: String) {
        // Stores the file as a file: URL string, e.g. /data/x.png becomes file:/data/x.png.
        this.uri = Uri.parse(file.toURI().toURL().toString())
        this.title = file.name
        this.mimetype = mimetype
        // Directories and files that do not exist get size 0.
        this.size = if (file.isFile) file.length() else 0L
        // Replacing the file marks the object as changed.
        this.hasChanges = true
    }

    /**
     * Encodes OMFile to a new JSONObject.
     *
     * @return JSONObject representing the OMFile instance.
     */
    override fun toJson(): JSONObject {
        val json = super.toJson()
        json.put("mimetype", mimetype ?: JSONObject.NULL)
        json.put("size", size ?: JSONObject.NULL)
        json.put("preview", preview ?: JSONObject.NULL)
        json.put("url", url ?: JSONObject.NULL)
        if (uri != null) {
            // Omitted when null instead of written as JSONObject.NULL, matching the has("uri")
            // check in the JSON constructor.
            json.put("uri", uri.toString()) // Encode URI as a string
        }

        return json
    }

}
