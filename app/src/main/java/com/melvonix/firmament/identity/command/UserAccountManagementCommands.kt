/*
 * Extension functions on User queue suspend, unsuspend and deactivate commands through the shared
 * CommandManager. Each one wraps the caller's completion. When the command reports no error, the
 * wrapper sets the matching local status and touches the user in OMUniverse, and only then
 * notifies the caller. If building or queuing the command throws Permissions.ExecuteException, the
 * caller's completion gets that exception at once with null JSON.
 */
package com.melvonix.firmament.identity.command

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.command.OMCommandProtocol
import com.melvonix.firmament.identity.User
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.universe.OMUniverse

fun User.suspend(reason: String, completion: CommandCompletion<User>? = null) {
    // The object the command passes first is ignored, so the caller always gets this user back.
    val wrappedCompletion: CommandCompletion<User> = { _, currentJson, error ->
        if (error == null) {
            // Status changes only on an error-free result, so a failed request leaves the local
            // user as it was.
            this.status = User.Status.SUSPENDED
            OMUniverse.shared().touch(this)
        }

        completion?.invoke(this, currentJson, error)
    }

    // A permission failure here bypasses the wrapper, so the status is not touched.
    try {
        val command: OMCommandProtocol = SuspendCommand(this, reason, wrappedCompletion)
        CommandManager.shared.addToQueue(command)
    } catch (e: Permissions.ExecuteException) {
        completion?.invoke(this, null, e)
    }
}

fun User.unsuspend(completion: CommandCompletion<User>? = null) {
    val wrappedCompletion: CommandCompletion<User> = { _, currentJson, error ->
        if (error == null) {
            this.status = User.Status.ACTIVE
            OMUniverse.shared().touch(this)
        }

        completion?.invoke(this, currentJson, error)
    }

    try {
        val command: OMCommandProtocol = UnsuspendCommand(this, wrappedCompletion)
        CommandManager.shared.addToQueue(command)
    } catch (e: Permissions.ExecuteException) {
        completion?.invoke(this, null, e)
    }
}

fun User.deactivate(reason: String, completion: CommandCompletion<User>? = null) {
    val wrappedCompletion: CommandCompletion<User> = { _, currentJson, error ->
        if (error == null) {
            this.status = User.Status.DEACTIVATED
            OMUniverse.shared().touch(this)
        }

        completion?.invoke(this, currentJson, error)
    }

    try {
        val command: OMCommandProtocol = DeactivateCommand(this, reason, wrappedCompletion)
        CommandManager.shared.addToQueue(command)
    } catch (e: Permissions.ExecuteException) {
        completion?.invoke(this, null, e)
    }
}
