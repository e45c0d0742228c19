package com.melvonix.firmament.identity.command

import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.identity.OMGroup
import com.melvonix.firmament.identity.Party
import com.melvonix.firmament.objectmodel.OMReference

import org.json.JSONObject

/**
 * Command class `GroupRemoveMemberCommand` used with `OMGroup` object.
 *
 * The `GroupRemoveMemberCommand` class is used to create a remove member (from the group) command
 * for the `OMGroup` object. It extends support for the `OMCommand` class.
 *
 * This class is **internal** to the framework SDK to be used for system level administration.
 *
 */
internal class GroupRemoveMemberCommand(
	receiver: OMGroup,
	private val party: OMReference<Party>,
	completion: ((OMGroup?, JSONObject?, Exception?) -> Unit)?) :
	OMCommand<OMGroup>(receiver, completion) {

	/** The unique name of this `OMCommand` */
	override val commandName: String
		get() = "remove_member"

	/** Convert this `OMCommand` into JSON to be executed on the Cloud */
	override fun toJson(): JSONObject {
		// Base command fields come first, then the party reference is added.
		val json = super.toJson()

		// This key names the member to remove; overwriting it would target a different party.
		json.put("party", this.party.toJson())

		return json
	}
}
