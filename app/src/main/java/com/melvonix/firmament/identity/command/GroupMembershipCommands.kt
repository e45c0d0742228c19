package com.melvonix.firmament.identity.command

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.identity.OMGroup
import com.melvonix.firmament.identity.User
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.universe.OMUniverse

import org.json.JSONObject

/**
 * The extension function `OMGroup.addMember()` is used to add a Party object as a member to the Group object.
 *
 * When the request succeeds, the Group is referenced in the Party's groups (if it is not referenced yet)
 * and the Party is touched before the completion handler runs.
 *
 * @receiver the `OMGroup` object that the Party will be added
 * @param party the `Party` object that is added to the `Group`
 * @param completion the optional callback closure to output the result as `OMGroup`
 */
fun OMGroup.addMember(party: User, completion: ((OMGroup?, JSONObject?, Exception?) -> Unit)? = null) {
    // Ignores the group from the command and reports `this`. The party's groups change only when
    // no error is reported.
    val groupCompletion: (OMGroup?, JSONObject?, Exception?) -> Unit = { _: OMGroup?, response: JSONObject?, error: Exception? ->
        if (error == null) {
            // Assigned back to the party below, so a list created here is kept.
            val groups = party.groups ?: mutableListOf()  // Initialize the list if it's not yet initialized.
            // If the group is already referenced by the party, do not add it again.
            if (groups.none { l -> l.id == this.id }) {
                // The id check above keeps repeated adds from duplicating the reference.
                groups.add(OMReference(this))
            }
            party.groups = groups

            // Check whether the current active user is the added party.
            if (OMUniverse.shared().currentUser?.user?.id == party.id) {
                // Touch along the subtree.
                OMUniverse.shared().touch(party, true)
                // The group is touched only when the added party is the current user.
                OMUniverse.shared().touch(this, true)
            } else {
                // Touch only this level.
                OMUniverse.shared().touch(party)
            }
        }

        // Execute the completion callback
        completion?.invoke(this, response, error)
    }

    // A permission failure reports at once with a null response. groupCompletion never runs, so
    // the party's groups stay unchanged.
    try {
        // Initiate the command object.
        val command = GroupAddMemberCommand(this, OMReference(party), groupCompletion)

        // Register the command object into the queue of `CommandManager`.  The command will be processed and executed asynchronously.
        CommandManager.shared.addToQueue(command)
    } catch (e: Permissions.ExecuteException) {
        completion?.invoke(this, null, e)
    }
}

/**
 * The extension function `OMGroup.removeMember()` is used to remove a Party object as a member from the Group object.
 *
 * When the request succeeds, the Group reference is removed from the Party's groups
 * and the Party is touched before the completion handler runs.
 *
 * @receiver the `OMGroup` object that the Party will be removed from
 * @param party the `Party` object that is removed from the `Group`
 * @param completion the optional callback closure to output the result as `OMGroup`
 */
fun OMGroup.removeMember(party: User, completion: ((OMGroup?, JSONObject?, Exception?) -> Unit)? = null) {
    // The reference is removed only when no error is reported. A null groups list is left null.
    val groupCompletion: (OMGroup?, JSONObject?, Exception?) -> Unit = { _: OMGroup?, response: JSONObject?, error: Exception? ->
        if (error == null) {
            // Remove the reference from the member list.
            party.groups?.let { groups ->
                groups.indexOfFirst { it.id == this.id }.also {
                    // indexOfFirst gives -1 when the group is absent. Only the first matching
                    // reference is removed.
                    if (it >= 0) {
                        groups.removeAt(it)                    // Remove the party as `identity.groups` member
                    }
                }
            }

            // Check whether the current active user is the removed party.
            if (OMUniverse.shared().currentUser?.user?.id == party.id) {
                // Touch along the subtree.
                OMUniverse.shared().touch(party, true)
            } else {
                // Touch only this level.
                OMUniverse.shared().touch(party)
            }
        }

        // Execute the completion callback
        completion?.invoke(this, response, error)
    }

    // On a permission failure the caller's completion runs directly, skipping the removal and
    // touch above.
    try {
        // Initiate the command object.
        val command = GroupRemoveMemberCommand(this, OMReference(party), groupCompletion)

        // Register the command object into the queue of `CommandManager`.  The command will be processed and executed asynchronously.
        CommandManager.shared.addToQueue(command)
    } catch (e: Permissions.ExecuteException) {
        completion?.invoke(this, null, e)
    }
}
