/*
 * Checks the JSON:API client without a network, in two parts. objectsFromResponse turns documents
 * built with RecordingApiClient's helpers into objects and caches the included resources.
 * parseVolleyError on OMApiRestClient maps gateway error bodies to typed errors, sends local
 * broadcasts and updates universe state. The receive helper records the broadcasts, and assertions
 * compare them, along with the universe's current user and its deprecation fields, against what
 * each error should cause. Every test works on OMUniverse.shared().
 */
package com.melvonix.firmament.apiclient

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Base64
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.ClientError
import com.android.volley.Header
import com.android.volley.NetworkResponse
import com.android.volley.ServerError
import com.android.volley.VolleyError
import com.melvonix.firmament.apiclient.RecordingApiClient.Companion.document
import com.melvonix.firmament.apiclient.RecordingApiClient.Companion.ref
import com.melvonix.firmament.apiclient.RecordingApiClient.Companion.resource
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.identity.Session
import com.melvonix.firmament.identity.User
import com.melvonix.firmament.serialization.dateFromHttpHeader
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.driver.android.AppHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** The JSON:API client: responses into objects and the cache; gateway errors into their errors and broadcasts. */
@RunWith(RobolectricTestRunner::class)
class JsonApiClientTest {
    /**
     * A getter, so each use calls shared() again and sees the instance current at that moment.
     */
    private val universe get() = OMUniverse.shared()
    /**
     * userId and identityId link the two resources below: the user lists the identity and the
     * identity points back to the user.
     */
    private val userId = UUID.randomUUID()
    private val identityId = UUID.randomUUID()

    @After fun endProcess() = AppHost.endProcess()

    @Test
    fun responseDataBecomesObjectsAndIncludedObjectsAreCached() {
        // The groups relationship is replaced by one holding only links and no data, which the
        // parser must leave as null.
        val user = resource("users", userId, mapOf("status" to "active"), mapOf("identities" to JSONArray().put(ref("identities", identityId))))
            .apply { getJSONObject("relationships").put("groups", JSONObject().put("links", JSONObject())) }
        // Its user relationship points back to userId, which the last assertion of this block
        // checks through the cache.
        val identity = resource("identities", identityId, mapOf("identityType" to "userpass", "provider" to "melvonix.com", "identifier" to "60123456789"),
            mapOf("user" to ref("users", userId)))

        // data as one object: the user, with its identity found from the cache through its reference
        val parsed = universe.apiClient!!.objectsFromResponse(User::class.java, document(user, identity)).single()
        assertEquals(User.Status.ACTIVE, parsed.status)
        assertNull("a relationship without data is left out", parsed.groups)
        // actualObject resolves only because the identity came in "included" and was cached by the
        // parse.
        assertEquals("60123456789", parsed.identities!!.single().actualObject!!.identifier)
        assertEquals(userId, universe.find(identityId, Identity::class.java)!!.user.id)

        // data as an array: an item that does not parse is dropped, the others are kept
        val broken = resource("users", UUID.randomUUID()).apply { getJSONObject("attributes").remove("createdAt") }
        val users = universe.apiClient!!.objectsFromResponse(User::class.java, document(JSONArray().put(broken).put(user)))
        assertEquals(listOf(userId), users.map { it.id })
    }

    @Test
    fun sessionBlacklistedClearsTheSessionAndBroadcasts() {
        signIn()
        assertNotNull(universe.currentUser)
        val seenSignedIn = mutableListOf<Boolean>()
        // Records whether a user is still signed in when the broadcast arrives. The expected
        // [false] means exactly one broadcast, seen after the session was cleared.
        receive(BLACKLISTED) { seenSignedIn += universe.currentUser != null }

        // A 401 whose error title is "Session Blacklisted".
        val error = restClient().parseVolleyError(gatewayError(401, "Session Blacklisted"))

        assertTrue(error is SessionBlacklistedError)
        assertEquals(listOf(false), seenSignedIn)
        assertNull(universe.currentUser)
    }

    @Test
    fun maintenanceAndDeprecationCountOnlyWithTheirStatus() {
        val actions = mutableListOf<String>()
        receive(MAINTENANCE, DISABLED) { actions += it }
        val client = restClient()

        assertTrue(client.parseVolleyError(gatewayError(503, "Under Maintenance")) is UnderMaintenanceError)
        // Exact class comparison: a 500 with the maintenance title must give a plain OMApiError,
        // not a subclass.
        assertEquals(OMApiError::class.java, client.parseVolleyError(gatewayError(500, "Under Maintenance")).javaClass)
        val deprecation = listOf(Header("Deprecation", "Tue, 01 Jul 2025 00:00:00 GMT"), Header("Link", "<https://example.test/update>"))
        // A 412 with the deprecation title and both headers gives ApplicationDisabledError. The
        // same title on a 400 below stays a plain error that keeps its title.
        assertTrue(client.parseVolleyError(gatewayError(412, "Deprecation Notice", deprecation)) is ApplicationDisabledError)
        val plain = client.parseVolleyError(gatewayError(400, "Deprecation Notice"))
        assertEquals(OMApiError::class.java, plain.javaClass)
        assertEquals("Deprecation Notice", plain.jsonApiErrors.single().title)

        // Only the two typed errors broadcast, in the order they were parsed.
        assertEquals(listOf(MAINTENANCE, DISABLED), actions)
        // The Deprecation header is stored on the universe as a parsed date, and the Link value
        // without its angle brackets becomes the recovery url.
        assertEquals("Tue, 01 Jul 2025 00:00:00 GMT".dateFromHttpHeader, universe.applicationDeprecateAt)
        assertEquals("https://example.test/update", universe.applicationRecoveryUrl)
    }

    /**
     * parseVolleyError belongs to OMApiRestClient, so the cast throws if another client, such as a
     * recorder, was installed.
     */
    private fun restClient() = universe.apiClient as OMApiRestClient

    private fun gatewayError(status: Int, title: String, headers: List<Header> = emptyList()): VolleyError {
        // One JSON:API error with the status as a string, the title, and a detail of the title
        // plus a period.
        val body = JSONObject().put("errors", JSONArray().put(JSONObject().put("status", "$status").put("title", title).put("detail", "$title."))).toString()
        val response = NetworkResponse(status, body.toByteArray(), false, 0, headers)
        // 503 and 500 become ServerError, while 401, 412 and 400 become ClientError. headers
        // carries Deprecation and Link to the parser.
        return if (status >= 500) ServerError(response) else ClientError(response)
    }

    private fun receive(vararg actions: String, onReceive: (String) -> Unit) {
        // Registers on the universe's context for the given actions and passes each received
        // action name to onReceive.
        LocalBroadcastManager.getInstance(universe.context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = onReceive(intent.action!!)
        }, IntentFilter().apply { actions.forEach { addAction(it) } })
    }

    /** A session with its user, as the gateway answers a login. */
    private fun signIn() {
        // Three dot-separated parts. Only the middle one is real Base64 JSON, with exp one hour
        // ahead in seconds: at 1,000,000,000,000 ms, exp is 1,000,003,600. NO_WRAP keeps it on one
        // line.
        val jwt = "h." + Base64.encodeToString("""{"exp":${System.currentTimeMillis() / 1000 + 3600}}""".toByteArray(), Base64.NO_WRAP) + ".s"
        val session = resource("sessions", UUID.randomUUID(), mapOf("token" to jwt, "refreshToken" to jwt),
            mapOf("user" to ref("users", userId), "installation" to ref("installations", UUID.randomUUID())))
        val user = resource("users", userId, mapOf("status" to "active"), mapOf("identities" to JSONArray()))
        // The user is included so the session's user reference resolves, and
        // processSessionResponse then makes it the current session.
        universe.processSessionResponse(universe.apiClient!!.objectsFromResponse(Session::class.java, document(session, user)).single())
    }

    /**
     * These action strings must equal the ones OMUniverse broadcasts, or receive never fires.
     */
    companion object {
        const val BLACKLISTED = "com.melvonix.firmament.universe.OMUniverse.actions.sessionBlacklisted"
        const val MAINTENANCE = "com.melvonix.firmament.universe.OMUniverse.actions.underMaintenance"
        const val DISABLED = "com.melvonix.firmament.universe.OMUniverse.actions.applicationDisabled"
    }
}
