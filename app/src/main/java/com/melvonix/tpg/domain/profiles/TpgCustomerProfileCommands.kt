/*
 * Extension functions queue a messaging command for this profile on the shared CommandManager.
 * Each one reports its result through one optional callback. A permission failure from addToQueue
 * is reported through the same callback with a null answer, right away rather than from the queue.
 */
package com.melvonix.tpg.domain.profiles

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.permissions.Permissions
import org.json.JSONObject

/**
 * Send a welcome message to the user that owns this [TpgCustomerProfile].
 */
fun TpgCustomerProfile.sendWelcomeMessage(completion: ((profile: TpgCustomerProfile, answer: JSONObject?, error: Exception?) -> Unit)? = null) {
    // Passes this profile to the caller, ignoring the profile argument that the command hands
    // back.
    val internalCompletion: (TpgCustomerProfile, JSONObject?, Exception?) -> Unit = { _, answer, error ->
        completion?.invoke(this, answer, error)
    }
    try {
        with (CommandManager.shared) {
            // The labelled this is needed because inside with, the bare this refers to the
            // CommandManager.
            addToQueue(TpgCustomerProfileSendWelcomeMessageCommand(this@sendWelcomeMessage, internalCompletion))
        }
    } catch (e: Permissions.ExecuteException) {
        // Only Permissions.ExecuteException is caught. Any other exception from addToQueue reaches
        // the caller.
        completion?.invoke(this, null, e)
    }
}

/**
 * Send a first use promo message to the user that owns this [TpgCustomerProfile].
 */
fun TpgCustomerProfile.sendFirstUsePromoMessage(completion: ((profile: TpgCustomerProfile, answer: JSONObject?, error: Exception?) -> Unit)? = null) {
    val internalCompletion: (TpgCustomerProfile, JSONObject?, Exception?) -> Unit = { _, answer, error ->
        completion?.invoke(this, answer, error)
    }
    try {
        with (CommandManager.shared) {
            addToQueue(TpgCustomerProfileSendFirstUsePromoMessageCommand(this@sendFirstUsePromoMessage, internalCompletion))
        }
    } catch (e: Permissions.ExecuteException) {
        completion?.invoke(this, null, e)
    }
}
