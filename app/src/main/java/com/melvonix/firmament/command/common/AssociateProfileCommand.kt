/*
 * Builds a command that links a receiver object to a profile by adding a profile reference to the
 * command's JSON.
 */
package com.melvonix.firmament.command.common

import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.identity.OMProfile
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMReference
import org.json.JSONObject

class AssociateProfileCommand<ReceiverType: OMObject>(receiver: ReceiverType, profile: OMProfile, completion: ((ReceiverType?, JSONObject?, Exception?) -> Unit)?): OMCommand<ReceiverType>(receiver, completion) {
    private val profile: OMReference<OMProfile>

    override fun toJson(): JSONObject {
        // The base command's JSON gains a "profile" key that holds the reference's own JSON form.
        return super.toJson().put("profile", profile.toJson())
    }

    init {
        this.profile = OMReference(profile)
    }
}
