/*
 * Models a user account as a Party with a status plus lists of references to identities, groups
 * and profiles, converted to and from JSON. The JSON constructor fills each list from an array of
 * objects carrying an "id", and toJson writes them back in that shape. The deprecated single
 * profile property has no JSON key of its own on output; its setter mirrors changes into profiles,
 * which toJson writes.
 */
package com.melvonix.firmament.identity

import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.firmament.universe.DeserializationException
import org.json.JSONArray
import org.json.JSONObject

class User : Party {

    enum class Status(val rawValue: String) {
        ACTIVE("active"), SUSPENDED("suspended"), DEACTIVATED("deactivated");

        companion object {
            /**
             * Exact, case-sensitive match on the JSON string; any other value throws, so an
             * unknown status makes the whole User constructor fail.
             */
            fun withRawValue(rawValue: String): Status = when (rawValue) {
                ACTIVE.rawValue -> ACTIVE
                SUSPENDED.rawValue -> SUSPENDED
                DEACTIVATED.rawValue -> DEACTIVATED
                else -> throw DeserializationException("Unidentified Status: $rawValue")
            }
        }
    }

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "users"
    }

    var status = Status.ACTIVE
    var identities: MutableList<OMReference<Identity>>? = null

    var groups: MutableList<OMReference<OMGroup>>? = null

    var profiles: MutableList<OMReference<OMProfile>>? = null

    @Deprecated("User now can have more than one Profile. For convenience of adding profile, use claimProfile().", ReplaceWith("profiles"))
    var profile: OMReference<OMProfile>? = null
        set(newValue) {
            var mutableProfiles = profiles ?: mutableListOf()
            if (newValue != null) {
                var existing = mutableProfiles.firstOrNull { it.id == newValue.id }
                if (existing == null) {
                    mutableProfiles.add(newValue)
                }
            } else {
                val idx = mutableProfiles.indexOfFirst { it.id == profile?.id }
                if (idx != -1) {
                    mutableProfiles.removeAt(idx)
                }
            }
            profiles = mutableProfiles
            field = newValue
        }

    constructor() : super()

    constructor(json: JSONObject) : super(json) {
        status = Status.withRawValue(json.getString("status"))
        // An absent or non-array "identities" leaves the list null; entries that aren't JSON
        // objects are skipped, while an object without "id" makes getString throw.
        identities = json.optJSONArray("identities")?.let { jsonArray ->
            mutableListOf<OMReference<Identity>>().also { mutableList ->
                for (i in 0 until jsonArray.length()) {
                    (jsonArray.opt(i) as? JSONObject)?.let { OMReference(id = it.getString("id").uuidOrThrow, `class` = Identity::class.java) }?.let {
                        mutableList.add(it)
                    }
                }
            }
        }
        groups = json.optJSONArray("groups")?.let { jsonArray ->
            mutableListOf<OMReference<OMGroup>>().also { mutableList ->
                for (i in 0 until jsonArray.length()) {
                    (jsonArray.opt(i) as? JSONObject)?.let { OMReference(id = it.getString("id").uuidOrThrow, `class` = OMGroup::class.java) }?.let {
                        mutableList.add(it)
                    }
                }
            }
        }
        // "profiles" wins over "profile". A "profiles" value that isn't an array leaves profiles
        // null; the "profile" branch goes through the setter, so profiles becomes a one-element
        // list, or an empty list when the value isn't an object.
        if (json.has("profiles")) {
            profiles = json.optJSONArray("profiles")?.let { jsonArray ->
                mutableListOf<OMReference<OMProfile>>().also { mutableList ->
                    for (i in 0 until jsonArray.length()) {
                        (jsonArray.opt(i) as? JSONObject)?.let { OMReference(id = it.getString("id").uuidOrThrow, `class` = OMProfile::class.java) }?.let {
                            mutableList.add(it)
                        }
                    }
                }
            }
        } else if (json.has("profile")) {
            profile = json.optJSONObject("profile")?.let { OMReference(id = it.getString("id").uuidOrThrow, `class` = OMProfile::class.java) }
        }

    }

    override fun toJson(): JSONObject {
        return super.toJson()
            .put("identities", JSONArray().also { jsonArray ->
                identities?.let { mutableList -> mutableList.forEach { jsonArray.put(it.toJson()) } }
            })
            .put("groups", JSONArray().also { jsonArray ->
                groups?.let { mutableList -> mutableList.forEach { jsonArray.put(it.toJson()) } }
            })
            .put("status", status.rawValue)
            .put("profiles",
                profiles?.let { mutableList -> JSONArray().also { jsonArray -> mutableList.forEach { jsonArray.put(it.toJson()) } } }
                    ?: JSONObject.NULL)
    }
}
