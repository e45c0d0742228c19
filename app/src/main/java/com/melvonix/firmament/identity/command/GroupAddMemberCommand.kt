package com.melvonix.firmament.identity.command

import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.identity.OMGroup
import com.melvonix.firmament.identity.Party
import com.melvonix.firmament.objectmodel.OMReference

import org.json.JSONObject

/**
 * Command class `GroupAddMemberCommand` used with `OMGroup` object.
 *
 * The `GroupAddMemberCommand` class is used to create a add member (to the group) command
 * for the `OMGroup` object. It extends support for the `OMCommand` class.
 *
 * This class is **internal** to the framework SDK to be used for system level administration.
 *
 */
internal class GroupAddMemberCommand(
	receiver: OMGroup,
	private val party: OMReference<Party>,
	completion: ((OMGroup?, JSONObject?, Exception?) -> Unit)?) :
	OMCommand<OMGroup>(receiver, completion) {

	/** The unique name of this `OMCommand` */
	override val commandName: String
		get() = "add_member"

	/** Convert this `OMCommand` into JSON to be executed on the Cloud */
	override fun toJson(): JSONObject {
		// Starts from the base command fields so the party is sent alongside them.
		var json = super.toJson()

		// Putting "party" again would overwrite this value, because each JSON key holds one value.
		json.put("party", this.party.toJson())

		return json
	}
}
