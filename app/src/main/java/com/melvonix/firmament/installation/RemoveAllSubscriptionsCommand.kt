/*
 * Queued by removeAllSubscriptions; it carries only its receiver installation, the completion and
 * the name "remove_all_subscriptions", with no channel payload.
 */
package com.melvonix.firmament.installation

import com.melvonix.firmament.command.OMCommand

internal class RemoveAllSubscriptionsCommand: OMCommand<Installation> {
    internal constructor(receiver: Installation, completion: ((installation: Installation, data: org.json.JSONObject?, error: Exception?) -> Unit)?): super(receiver, completion)

    override val commandName: String = "remove_all_subscriptions"
}
