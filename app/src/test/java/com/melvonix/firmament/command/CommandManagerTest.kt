package com.melvonix.firmament.command

import android.os.Looper
import com.melvonix.tpg.driver.android.AppHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CommandManagerTest {
    private val ran = mutableListOf<String>()

    @After fun endProcess() = AppHost.endProcess()

    /** A command that only notes it ran, then does [then] (as a request would). */
    private fun command(name: String, then: () -> Unit = {}) = object : OMCommandProtocol {
        override var id: UUID = UUID.randomUUID()
        override var objectType = "TestCommand"
        override val commandName = name
        override fun toJson() = JSONObject()
        override fun execute() { ran += name; then() }
    }

    @Test
    fun queuedCommandsRunInOrderOnTheMainLooperWithoutWaitingForEachOther() {
        // The first command's request queues a session extend, as OMApiRestClient.send does through SessionManager.
        CommandManager.shared.addToQueue(command("save") { CommandManager.shared.addToQueue(command("extend")) })
        CommandManager.shared.addToQueue(command("complete"))
        assertEquals(emptyList<String>(), ran)

        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("save", "complete", "extend"), ran)
    }
}
