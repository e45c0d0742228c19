package com.melvonix.tpg.domain.messaging

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.domain.logistics.TpgQuotationRequest
import java.util.Date
import org.json.JSONObject

/**
 * Mark all quotation request broadcasts of a given activity type as read.
 */
fun TpgQuotationRequest.markAllRead(
    activityType: String,
    completion: ((TpgQuotationRequest, JSONObject?, Exception?) -> Unit)? = null
) {
    // References whose object is not loaded are skipped here and stay in quotationBroadcasts.
    val broadcasts = quotationBroadcasts.mapNotNull { it.actualObject }
    val items = broadcasts
        .filter { it.activityType == activityType && it.messagesLatestReadAt == null }
    // Broadcasts are marked read locally before the command runs; each one's prior value is kept
    // so the error path can restore it.
    val originalValues = mutableListOf<Pair<TpgQuotationRequestBroadcast, Date?>>()
    for (item in items) {
        originalValues += Pair(item, item.messagesLatestReadAt)
        item.messagesLatestReadAt = Date()
        OMUniverse.shared().touch(item)
    }
    OMUniverse.shared().touch(this)
    val revertReadState = {
        for ((item, originalValue) in originalValues) {
            item.messagesLatestReadAt = originalValue
            OMUniverse.shared().touch(item)
        }
    }
    try {
        val command = TpgQuotationRequestMarkAllReadCommand(this, activityType) { _, returnValue, error ->
            // Revert the local read state if the command fails
            if (error != null) {
                revertReadState()
                OMUniverse.shared().touch(this)
            }
            completion?.invoke(this, returnValue, error)
        }
        CommandManager.shared.addToQueue(command)
    } catch (e: Permissions.ExecuteException) {
        revertReadState()
        completion?.invoke(this, null, e)
    }
}
