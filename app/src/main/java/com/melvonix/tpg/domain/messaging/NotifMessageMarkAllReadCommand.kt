/*
 * Describes the "mark_all_read" command for NotifMessage. It holds a reference to one profile, and
 * its JSON is the base command JSON plus that profile's reference.
 */
package com.melvonix.tpg.domain.messaging

import com.melvonix.firmament.command.StaticCommand
import com.melvonix.firmament.identity.OMProfile
import com.melvonix.firmament.objectmodel.OMReference
import org.json.JSONObject

internal class NotifMessageMarkAllReadCommand: StaticCommand<NotifMessage> {

    override val commandName: String = "mark_all_read"
    private val profile: OMReference<OMProfile>

    constructor(profile: OMProfile, completion: ((JSONObject?, Exception?) -> Unit)?): super(NotifMessage::class.java, completion) {
        // Only a reference to the profile is kept, and that is what gets serialized.
        this.profile = OMReference(profile)
    }

    override fun toJson(): JSONObject {
        return super.toJson().put(
            "profile", this.profile.toJson()
        )
    }

}
