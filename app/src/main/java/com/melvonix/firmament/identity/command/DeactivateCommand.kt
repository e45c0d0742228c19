package com.melvonix.firmament.identity.command

import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.identity.User

import org.json.JSONObject

/**
 * Command class `DeactivateCommand` used with `User` object.
 */
internal class DeactivateCommand
			(receiver: User, private val reason: String,
			 completion: ((User?, JSONObject?, Exception?) -> Unit)?)
	: OMCommand<User>(receiver, completion) {

	/** The unique name of this `OMCommand` */
	override val commandName: String = "deactivate"

	/** Adds the reason under the key "reason", as SuspendCommand does. */
	override fun toJson(): JSONObject = super.toJson().put("reason", reason)
}
