/*
 * Stores appearance settings on an OMObject and converts them to and from JSON. Colors are read by
 * colorFromJson. The icon and background photo come from nested objects whose "id" must parse as a
 * UUID; if it does not, the reference stays null. toJson adds these four keys to the base object's
 * JSON. It writes the colors as integers and the images through their references' own JSON.
 */
package com.melvonix.tpg.packages

import android.graphics.Color

import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.putNullable
import com.melvonix.tpg.packages.genimage.GenImage

import java.util.UUID

import org.json.JSONObject

class ConcreteAppearance : OMObject, Appearance {
    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String
            get() = "appearances"
    }

    override var foregroundColor: Int? = null
    override var backgroundColor: Int? = null
    override var icon: OMReference<GenImage>? = null
    override var backgroundPhoto: OMReference<GenImage>? = null

    constructor(
        foregroundColor: Int? = null,
        backgroundColor: Int? = null,
        backgroundPhoto: GenImage? = null,
        icon: GenImage? = null) : super() {
        this.foregroundColor = foregroundColor
        this.backgroundColor = backgroundColor
        // An image that is given is wrapped in a reference, and a null image leaves the reference
        // null.
        this.backgroundPhoto = backgroundPhoto?.let { OMReference(it) }
        this.icon = icon?.let { OMReference(it) }
    }

    constructor(json: JSONObject): super(json) {
        foregroundColor = colorFromJson(json, "foregroundColor")
        backgroundColor = colorFromJson(json, "backgroundColor")
        icon = json.optJSONObject("icon")?.let {
            // A malformed id becomes null instead of throwing, so a bad id drops the reference
            // without failing the whole parse.
            val id = it.optStringOrNull("id")?.let {id ->
                try {
                    UUID.fromString(id)
                } catch (_: IllegalArgumentException) {
                    null
                }
            }
            id?.let { id -> OMReference(id, GenImage::class.java) }
        }
        backgroundPhoto = json.optJSONObject("backgroundPhoto")?.let {
            val id = it.optStringOrNull("id")?.let {id ->
                try {
                    UUID.fromString(id)
                } catch (_: IllegalArgumentException) {
                    null
                }
            }
            id?.let { id -> OMReference(id, GenImage::class.java) }
        }

    }

    override fun toJson(): JSONObject {
        return super.toJson()
            .putNullable("foregroundColor", foregroundColor)
            .putNullable("backgroundColor", backgroundColor)
            .putNullable("icon",  icon?.toJson())
            .putNullable("backgroundPhoto",  backgroundPhoto?.toJson())
    }
}

// A numeric value is taken as the color itself; any other value is parsed as a color string.
internal fun colorFromJson(json: JSONObject, key: String): Int? {
    // isNull is true for a missing key and for a JSON null, so both give no color.
    if (json.isNull(key)) return null
    return when (val value = json.get(key)) {
        is Number -> value.toInt()
        else -> Color.parseColor(value.toString())
    }
}
