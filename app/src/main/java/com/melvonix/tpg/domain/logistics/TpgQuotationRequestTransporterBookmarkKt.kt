/*
 * Toggles a transporter bookmark on a quotation request. It queues a toggle command, and the local
 * list changes only after that command reports no error: all bookmarks for the profile are
 * removed, or a new bookmark is touched in the shared universe and referenced. Either way the
 * request itself is then touched. Command errors reach the caller's completion unchanged, and a
 * permission failure while queuing yields null result data.
 */
package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.domain.profiles.TpgTransporterProfile

import org.json.JSONObject

fun TpgQuotationRequest.toggleTransporterBookmark(transporterProfile: TpgTransporterProfile, completion: ((TpgQuotationRequest, JSONObject?, Exception?) -> Unit)? = null) {

    // The command's receiver argument is ignored; this request is passed back instead.
    val internalCompletion: (TpgQuotationRequest, JSONObject?, Exception?) -> Unit = { _, resultData, error ->

        if (error != null) {

            completion?.invoke(this, resultData, error)

        } else {

            // Check if exists
            val isBookmarked: Boolean = this.transporterBookmarks.any { it.actualObject?.transporterProfile?.id == transporterProfile.id }

            if (isBookmarked) {
                this.transporterBookmarks.removeAll { it.actualObject?.transporterProfile?.id == transporterProfile.id }
            } else {
                // Build item bookmark
                val bookmark = TpgQuotationRequestTransporterBookmark(this, transporterProfile)

                // Add
                OMUniverse.shared().touch(bookmark)
                this.transporterBookmarks.add(OMReference(bookmark))
            }

            // Save to universe
            OMUniverse.shared().touch(this)

            // Completion
            completion?.invoke(this, resultData, error)
        }
    }

    // Execute
    try {
        CommandManager.shared.addToQueue(TpgQuotationRequestToggleTransporterBookmarkCommand(this, OMReference(transporterProfile), internalCompletion))
    } catch (e: Permissions.ExecuteException) {
        completion?.invoke(this, null, e)
    }
}
