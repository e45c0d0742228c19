package com.melvonix.firmament.command

import com.melvonix.firmament.objectmodel.OMObjectProtocol

/**
 * Extends OMObjectProtocol, so a command can serialize itself as its request body.
 */
interface OMCommandProtocol : OMObjectProtocol {
    /// The name the Firmament server recognises the command as
    val commandName: String


    /// Executes the command
    ///
    /// The command and all incoming params will be sent to the Firmament server
    fun execute()
}
