/*
 * Checks that a realtime subscription passes commands on to its listener only for the object or
 * relationship it names. Each test signs in, subscribes, and polls until the gateway's realtime
 * side counts one member in the channel named by the resource type and id. It then changes data
 * through the commands or REST save path and polls for the listener. The heard lists are
 * synchronized because listeners may append from another thread.
 */
package com.melvonix.firmament.realtimeapi

import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.crud.CreateCommand
import com.melvonix.firmament.crud.UpdateCommand
import com.melvonix.firmament.crud.moreThan
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder
import com.melvonix.tpg.domain.logistics.TpgDispatchOrderCompleteCommand
import com.melvonix.tpg.common.android.Caller
import com.melvonix.tpg.common.android.view.tpgquotation.TpgQuotationTest.Companion.PENDING
import com.melvonix.tpg.domain.DomainCommandsTest.Companion.TRANSPORTER_PROFILE
import com.melvonix.tpg.domain.logistics.TpgQuotation
import com.melvonix.tpg.domain.logistics.TpgQuotationRequest
import com.melvonix.tpg.domain.profiles.TpgDriverProfile
import com.melvonix.tpg.domain.profiles.TpgTransporterProfile
import com.melvonix.tpg.driver.android.AppHost
import com.melvonix.tpg.driver.android.DispatchOrdersTest.Companion.DROPOFF_BK002
import com.melvonix.tpg.driver.android.DispatchOrdersTest.Companion.PICKUP_BK001
import com.melvonix.tpg.driver.android.DriverAppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections
import java.util.UUID

/** Realtime subscriptions: the gateway's socket.io endpoint sends a subscribed object's changes. */
@RunWith(RobolectricTestRunner::class)
class RealtimeSubscriptionTest : DriverAppTest() {

    @Test
    fun subscribedOrderHearsItsCompletionAndAnUnsubscribedOneDoesNot() {
        AppHost.signedInDriver()
        // The gateway is non-null once a driver is signed in. realtime.members counts the
        // subscribers of one channel.
        val realtime = AppHost.gateway!!.realtime
        val heard = Collections.synchronizedList(mutableListOf<OMCommand<TpgDispatchOrder>>())
        val pickup = OMReference(UUID.fromString(PICKUP_BK001), TpgDispatchOrder::class.java)
        val dropoff = OMReference(UUID.fromString(DROPOFF_BK002), TpgDispatchOrder::class.java)

        // The dropoff order is subscribed and then unsubscribed, with the count checked to reach
        // 0. Its completion then tests delivery after unsubscribe, not delivery to a channel that
        // never had a member.
        val unsubscribed = dropoff.realtimeSubscription(TpgDispatchOrder::class.java).listen { heard += it }
        assertTrue(AppHost.waitFor { realtime.members("tpg_dispatch_orders/$DROPOFF_BK002") == 1 })
        val subscribed = pickup.realtimeSubscription(TpgDispatchOrder::class.java).listen { heard += it }
        assertTrue(AppHost.waitFor { realtime.members("tpg_dispatch_orders/$PICKUP_BK001") == 1 })
        unsubscribed.unsubscribe()
        assertTrue(AppHost.waitFor { realtime.members("tpg_dispatch_orders/$DROPOFF_BK002") == 0 })

        var completed = 0
        // The dropoff is completed first and its callback awaited, so any event for it would come
        // before the pickup's. By the time the pickup's event is heard, a stray dropoff event
        // would already be in heard.
        TpgDispatchOrderCompleteCommand(dropoff.actualObject!!, "D1002") { _, _, _ -> completed++ }.execute()
        assertTrue(AppHost.waitFor { completed == 1 })
        TpgDispatchOrderCompleteCommand(pickup.actualObject!!, "P1001") { _, _, _ -> completed++ }.execute()
        assertTrue(AppHost.waitFor { heard.isNotEmpty() })
        // objectType holds the command's class name, and receiver is the order it acted on.
        assertEquals(listOf("TpgDispatchOrderCompleteCommand" to pickup.id), heard.map { it.objectType to it.receiver.id })
        subscribed.unsubscribe()
    }

    @Test
    fun listenerForUpdatesHearsASaveThroughTheRestApi() {
        AppHost.signedInDriver()
        val heard = Collections.synchronizedList(mutableListOf<OMCommand<TpgDriverProfile>>())
        val profile = OMReference(UUID.fromString(DRIVER_PROFILE), TpgDriverProfile::class.java)
        // A class literal of a generic class carries no type argument, so the unchecked cast types
        // it for the profile and lets listen narrow delivery to UpdateCommand.
        @Suppress("UNCHECKED_CAST") val updates = UpdateCommand::class.java as Class<UpdateCommand<TpgDriverProfile>>
        val subscription = profile.realtimeSubscription(TpgDriverProfile::class.java).listen(updates) { heard += it }
        assertTrue(AppHost.waitFor { AppHost.gateway!!.realtime.members("tpg_driver_profiles/$DRIVER_PROFILE") == 1 })

        // The company's transporter owns the driver's profile and saves the change.
        AppHost.signIn("60129876543", "transporter123")
        profile.actualObject!!.name = "Ahmad bin Razak"
        // await hands back the save's error, and null means the save succeeded.
        assertEquals(null, AppHost.await<Exception?> { done -> profile.actualObject!!.save { _, e -> done(e) } })
        assertTrue(AppHost.waitFor { heard.isNotEmpty() })
        assertEquals(listOf("UpdateCommand" to profile.id), heard.map { it.objectType to it.receiver.id })
        subscription.unsubscribe()
    }

    @Test
    fun requestSubscribedForQuotationsHearsOneAnotherUserMakesForIt() {
        AppHost.signIn("60123456789", "driver123")
        val request = Caller.load(PENDING, TpgQuotationRequest::class.java)
        @Suppress("UNCHECKED_CAST") val creates = CreateCommand::class.java as Class<CreateCommand<TpgQuotation>>
        val heard = Collections.synchronizedList(mutableListOf<TpgQuotation>())
        val dear = Collections.synchronizedList(mutableListOf<TpgQuotation>())
        // Subscribing a request to TpgQuotation listens on the tpg_quotations channel named by the
        // request's id, as the member check below shows.
        val all = request.realtimeSubscription(TpgQuotation::class.java).listen(creates) { heard += it.receiver.actualObject!! }
        assertTrue(AppHost.waitFor { AppHost.gateway!!.realtime.members("tpg_quotations/$PENDING") == 1 })
        // This second subscription adds priceInCents > 50000. Its membership is not awaited.
        request.realtimeSubscription(TpgQuotation::class.java).where(TpgQuotation::priceInCents.moreThan(50000)).listen(creates) { dear += it.receiver.actualObject!! }

        AppHost.signIn("60129876543", "transporter123")
        val company = Caller.load(TRANSPORTER_PROFILE, TpgTransporterProfile::class.java)
        val quotation = TpgQuotation(request, company, 21000)
        assertNull(Caller.save(quotation))
        assertTrue(AppHost.waitFor { heard.isNotEmpty() })
        assertEquals(listOf(Triple(quotation.id, 21000, request.id)), heard.map { Triple(it.id, it.priceInCents, it.quotationRequest?.id) })
        // The quotation's price of 21000 does not pass the filter. waitFor(3000) returns false
        // when the condition stays false until it gives up.
        assertFalse(AppHost.waitFor(3000) { dear.isNotEmpty() })
        all.unsubscribe()
    }

    companion object {
        const val DRIVER_PROFILE = "e91b4ad1-69fc-4360-9f5c-a32ebad5ccc2"
    }
}
