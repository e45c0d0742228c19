package com.melvonix.firmament.identity

import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow

import org.json.JSONObject

open class OMProfile : OMObject {
    /**
     * Set by both constructors, so it is initialised before use.
     */
    lateinit var user: OMReference<User>

    /**
     * Builds the profile with the user provided.
     *
     * @param user the user this profile is attached to
     */
    constructor(user: User) : super() {
        this.user = OMReference(user)

        // Assign the userId as the ownerId of this profile
        this.ownerUuid = this.user.id
    }

    /**
     * Builds the profile based on the JSONObject supplied.
     *
     * @param json the json used to construct the profile with
     *
     * @throws [DeserializationException] a DeserializationException is thrown if the conversion from json fails
     */
    constructor(json: JSONObject) : super(json) {
        val userJson = json.getJSONObject("user")
        // Unlike the user constructor, ownerUuid is not derived from the user here.
        this.user = OMReference(userJson.getString("id").uuidOrThrow, User::class.java)
    }

    /**
     * Get the JSONObject of this profile.
     *
     * @return the JSON
     */
    override fun toJson(): JSONObject {
        return super.toJson()
            .put("user", user.toJson())
    }

    /**
     * Indicates whether the profile requires setup or not.
     *
     * @return true if the profile requires setup
     */
    open fun isSetupRequired(): Boolean {
        // The base profile never needs setup. Subclasses override this to report their own
        // requirement.
        return false
    }

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "profiles"
    }
}
