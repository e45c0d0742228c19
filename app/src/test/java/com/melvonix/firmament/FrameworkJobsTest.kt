/*
 * Exercises framework operations for a signed-in caller against the data Gateway holds: saving,
 * updating and deleting an object, downloading a file, push channel subscription and publishing,
 * group membership, and user deactivation. Each test except the deactivation one signs in through
 * AppHost.signIn. Callback-style calls are turned into return values with AppHost.await, so each
 * assertion runs after the completion has fired. Gateway.`object` reads what the gateway stored,
 * so assertions check that changes reached it and not only the local objects.
 */
package com.melvonix.firmament

import com.melvonix.firmament.apiclient.RecordingApiClient
import com.melvonix.firmament.apiclient.RecordingApiClient.Companion.document
import com.melvonix.firmament.apiclient.RecordingApiClient.Companion.resource
import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.firmament.filestorage.download
import com.melvonix.firmament.identity.OMGroup
import com.melvonix.firmament.identity.User
import com.melvonix.firmament.identity.command.addMember
import com.melvonix.firmament.identity.command.deactivate
import com.melvonix.firmament.identity.command.removeMember
import com.melvonix.firmament.installation.push.PushChannel
import com.melvonix.firmament.installation.push.publishMessage
import com.melvonix.firmament.installation.removeAllSubscriptions
import com.melvonix.firmament.installation.subscribeToChannel
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.common.android.Caller
import com.melvonix.tpg.domain.logistics.Address
import com.melvonix.tpg.driver.android.AppHost
import com.melvonix.tpg.driver.android.AppHost.await
import com.melvonix.tpg.driver.android.DriverAppTest
import com.melvonix.tpg.gateway.Gateway
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.UUID

/** The framework's jobs for a library caller on the stand-in gateway: its own objects, files, push channels and groups. */
@RunWith(RobolectricTestRunner::class)
class FrameworkJobsTest : DriverAppTest() {

    /**
     * Returns the error the save completion reports, so null means the save succeeded.
     */
    private fun save(obj: OMObject): Exception? = await { done -> obj.save { _, e -> done(e) } }

    @Test
    fun createdObjectBelongsToItsCreatorWhoUpdatesAndDeletesIt() {
        val user = AppHost.signIn(TRANSPORTER, PASSWORD)
        val address = Address().apply { streetAddress = "7 Jalan Kilang" }
        OMUniverse.shared().touch(address)
        assertNull(save(address))

        // stored is the copy Caller.load returns for the new id, and its ownerUuid must match the
        // signed-in user's id.
        val stored = Caller.load(address.id.toString(), Address::class.java)
        assertEquals(user.id, stored.ownerUuid)
        stored.streetAddress = "9 Jalan Kilang"
        assertNull(save(stored))
        // Reads the gateway's record directly, so this passes only when the update on the loaded
        // copy reached the gateway.
        assertEquals("9 Jalan Kilang", Gateway.`object`(address.id.toString()).getString("streetAddress"))
        assertNull(await<Exception?> { done -> stored.delete { _, e -> done(e) } })
        // After the delete, the gateway has no record for the id.
        assertNull(Gateway.`object`(address.id.toString()))
    }

    @Test
    fun storedFileDownloadsFromItsUrl() {
        AppHost.signIn(TRANSPORTER, PASSWORD)
        val file = Caller.load(PHOTO, OMFile::class.java)
        // The !! fails the test when the completion delivers no file.
        val downloaded = await<File?> { done -> file.download { f, _ -> done(f) } }!!
        assertArrayEquals(Gateway.fileBytes(PHOTO), downloaded.readBytes())

        // A link the server refuses reports its error
        file.url = file.url!!.split("/").let { (it.dropLast(2) + "unsigned" + it.last()).joinToString("/") }
        // The url rewritten above has its second-to-last path segment replaced by "unsigned":
        // a/b/c/x becomes a/b/unsigned/x. The download only has to report a non-null error.
        assertNotNull(await<Exception?> { done -> file.download(forceRefresh = true) { _, e -> done(e) } })
    }

    @Test
    fun installationOnAChannelGetsItsMessagesUntilItLeavesAll() {
        AppHost.signIn(TRANSPORTER, PASSWORD)
        // The !! fails the test if signing in left the shared universe without an installation.
        val installation = OMUniverse.shared().installation!!
        val channel = Caller.load(CHANNEL, PushChannel::class.java)
        assertNull(await<Exception?> { done -> installation.subscribeToChannel(channel) { _, _, e -> done(e) } })
        // The count is 1 after a single subscription, so the channel record must start with no
        // installations.
        assertEquals(1, Gateway.`object`(CHANNEL).getInt("installationCount"))

        assertNull(await<Exception?> { done -> channel.publishMessage("Jalan Ampang closed until noon") { _, _, e -> done(e) } })
        // The published message is the last notification Gateway recorded, and its first
        // installation is this one.
        val message = Gateway.notifications().last()
        assertEquals("Jalan Ampang closed until noon", message.getString("message"))
        assertEquals(installation.id.toString(), message.getJSONArray("installations").getString(0))

        assertNull(await<Exception?> { done -> installation.removeAllSubscriptions { _, _, e -> done(e) } })
        // Compares the local count and the gateway's pushChannels length as one pair, and both
        // must be 0.
        assertEquals(0 to 0, installation.pushChannelsCount to Gateway.`object`(installation.id.toString()).getJSONArray("pushChannels").length())
    }

    @Test
    fun userJoinsAndLeavesAGroup() {
        val user = AppHost.signIn(TRANSPORTER, PASSWORD)
        val group = Caller.load(GROUP, OMGroup::class.java)
        assertNull(await<Exception?> { done -> group.addMember(user) { _, _, e -> done(e) } })
        // Locally the user belongs to exactly this one group, and on the gateway the user is the
        // group's first party.
        assertEquals(listOf(group.id), user.groups!!.map { it.id })
        assertEquals(user.id.toString(), Gateway.`object`(GROUP).getJSONArray("parties").getJSONObject(0).getString("id"))

        assertNull(await<Exception?> { done -> group.removeMember(user) { _, _, e -> done(e) } })
        // The !! also requires groups to stay a list, now empty, rather than becoming null.
        assertEquals(0 to 0, user.groups!!.size to Gateway.`object`(user.id.toString()).getJSONArray("groups").length())
    }

    @Test
    fun deactivatingAUserSendsItsReason() {
        // There is no sign-in here. install makes a recorder the universe's API client, so the
        // deactivation request is captured instead of sent.
        val client = RecordingApiClient.install()
        val user = client.objectsFromResponse(User::class.java, document(resource("users", UUID.randomUUID(), mapOf("status" to "active")))).single()
        user.deactivate("Left the company")
        // deactivate takes no callback, so the test polls until a request is recorded. waitFor
        // returning false fails the test.
        assertTrue(AppHost.waitFor { client.sent.isNotEmpty() })
        // single() requires exactly one recorded request. The reason is read from data.attributes
        // of its document.
        assertEquals("Left the company", client.sent.single().attributes.getString("reason"))
    }

    /**
     * PHOTO, CHANNEL and GROUP are used both as Caller.load ids and as Gateway keys, so records
     * under these ids must exist there.
     */
    companion object {
        const val TRANSPORTER = "60129876543"
        const val PASSWORD = "transporter123"
        const val PHOTO = "9a6a1942-e46a-4459-96cc-725cfab0861c"
        const val CHANNEL = "8ac51748-14ee-43e0-a013-888d46078531"
        const val GROUP = "c8f76c61-39c3-4679-a720-f4b35e5af723"
    }
}
