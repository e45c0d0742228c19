package com.melvonix.firmament.command

import android.os.Handler
import android.os.Looper

/**
 * Runs queued commands on the main looper, first in, first out. The next command starts without
 * waiting for the previous one to finish: a command's own request may queue another command (a
 * session extend or renew through SessionManager) that it then waits on.
 */
class CommandManager private constructor() {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun addToQueue(command: OMCommandProtocol) {
        mainHandler.post { command.execute() }
    }

    companion object {
        val shared = CommandManager()
    }
}
