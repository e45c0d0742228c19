/*
 * Defines a base profile with an optional name, synced under the tpg_profiles path, and a
 * verification status type with three fixed values. The JSON constructor reads the name and toJson
 * writes it back on top of the parent's fields.
 */
package com.melvonix.tpg.domain.profiles

import com.melvonix.firmament.identity.OMProfile
import com.melvonix.firmament.identity.User
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol

import org.json.JSONObject

open class TpgProfile: OMProfile {

    abstract class VerificationType private constructor(val value: String):
        Comparable<VerificationType> {

        object Pending: VerificationType("PENDING")
        object Approved: VerificationType("APPROVED")
        object Rejected: VerificationType("REJECTED")

        companion object {
            /**
             * Maps a raw string to its singleton; any unknown string gives null.
             */
            fun withValue(value: String): VerificationType? {
                return when(value) {
                    Pending.value -> Pending
                    Approved.value -> Approved
                    Rejected.value -> Rejected
                    else -> null
                }
            }
        }

        override fun toString(): String {
            return this.value
        }

        /**
         * Two statuses are equal when their value strings match.
         */
        override fun equals(other: Any?): Boolean {
            return this.value == (other as? VerificationType)?.value
        }

        // Dummy override to honor Comparable interface
        override fun compareTo(other: VerificationType): Int {
            return 0
        }
    }

    companion object: OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "tpg_profiles"
    }

    var name: String? = null

    /**
     * A profile built from a user starts with a null name.
     */
    constructor(user: User): super(user)
    constructor(json: JSONObject): super(json) {
        this.name = json.optStringOrNull("name")
    }

    override fun toJson(): JSONObject {
        val json = super.toJson()

        // A null name is written as JSONObject.NULL, so the key is always present.
        json.put("name", this.name ?: JSONObject.NULL)

        return json
    }
}
