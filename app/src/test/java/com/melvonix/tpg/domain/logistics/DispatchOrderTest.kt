/*
 * Builds JSON:API documents with RecordingApiClient's helpers and parses them through the shared
 * universe's api client into dispatch orders, bookings, items, photos and addresses. The command
 * tests install a RecordingApiClient before loading the orders. They call commands on the loaded
 * objects, then idle the main looper so the queued requests and their completions run. After that
 * they check the recorded paths, methods and attributes in client.sent, and the local state each
 * completion leaves behind. Replacing client.reply makes later requests fail. After each test
 * AppHost.endProcess clears the framework's singletons.
 */
package com.melvonix.tpg.domain.logistics

import android.os.Looper
import com.android.volley.VolleyError
import com.melvonix.firmament.apiclient.OMApiError
import com.melvonix.firmament.apiclient.RecordingApiClient
import com.melvonix.firmament.apiclient.RecordingApiClient.Companion.document
import com.melvonix.firmament.apiclient.RecordingApiClient.Companion.ref
import com.melvonix.firmament.apiclient.RecordingApiClient.Companion.resource
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.dateFromIso8601OrThrow
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder.DispatchStatus
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder.DispatchType
import com.melvonix.tpg.domain.profiles.TpgDriverProfile
import com.melvonix.tpg.domain.profiles.Vehicle
import com.melvonix.tpg.driver.android.AppHost
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** Dispatch orders and their bookings: parsed from the gateway's JSON:API responses, and the commands they post. */
@RunWith(RobolectricTestRunner::class)
class DispatchOrderTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets fresh ids; the documents
     * below are linked only through these ids, and the asserts compare against them.
     */
    private val pickupId = UUID.randomUUID()
    private val dropoffId = UUID.randomUUID()
    private val bookingId = UUID.randomUUID()
    private val requestId = UUID.randomUUID()
    private val itemId = UUID.randomUUID()
    private val itemPhotoId = UUID.randomUUID()
    private val fromId = UUID.randomUUID()
    private val toId = UUID.randomUUID()
    private val confirmationPhotoId = UUID.randomUUID()

    /**
     * Clears the shared universe, the REST client and the session singletons, so a recording
     * client or objects touched in one test do not reach the next.
     */
    @After fun endProcess() = AppHost.endProcess()

    /** The two orders of one booking as the order list's query gets them, touched into the universe as OMQuery does. */
    private fun loadOrders(): Pair<TpgDispatchOrder, TpgDispatchOrder> {
        // Both orders point at the same booking; the pickup also carries a code, a pickup time,
        // both addresses and a confirmation photo, while the dropoff has only its destination.
        val orders = JSONArray()
            .put(resource("tpg_dispatch_orders", pickupId, mapOf("dispatchType" to "PICKUP", "dispatchStatus" to "ASSIGNED", "pickupCode" to "P-4821",
                "pickupAt" to "2025-03-02T02:00:00.000Z"), mapOf("booking" to ref("tpg_bookings", bookingId), "fromAddress" to ref("addresses", fromId),
                "toAddress" to ref("addresses", toId), "pickupConfirmationPhoto" to ref("tpg_confirmation_photos", confirmationPhotoId))))
            .put(resource("tpg_dispatch_orders", dropoffId, mapOf("dispatchType" to "DROPOFF", "dispatchStatus" to "ASSIGNED"),
                mapOf("booking" to ref("tpg_bookings", bookingId), "toAddress" to ref("addresses", toId))))
        // The included resources resolve the references above. The confirmation photo refers back
        // to the pickup order, so the parser has to link the two by id in both directions.
        val included = arrayOf(
            resource("tpg_bookings", bookingId, mapOf("bookingStatus" to "CONFIRMED", "dispatchOrdersPickupCompleted" to true), mapOf(
                "dispatchOrders" to JSONArray().put(ref("tpg_dispatch_orders", pickupId)).put(ref("tpg_dispatch_orders", dropoffId)),
                "quotationRequest" to ref("tpg_quotation_requests", requestId))),
            resource("tpg_quotation_requests", requestId, mapOf("senderPhone" to "+60 12-345 6789", "recipientName" to "Siti"),
                mapOf("item" to ref("tpg_items", itemId), "fromAddress" to ref("addresses", fromId))),
            resource("tpg_items", itemId, mapOf("itemType" to "FURNITURE", "length" to 2.0, "height" to 0.9, "width" to 0.8, "weightInKg" to 40,
                "requiredManpower" to 2, "photosCount" to 1), mapOf("photos" to JSONArray().put(ref("tpg_item_photos", itemPhotoId)))),
            resource("tpg_item_photos", itemPhotoId, mapOf("mimetype" to "image/jpeg", "url" to "https://files.test/sofa.jpg"), mapOf("item" to ref("tpg_items", itemId))),
            resource("addresses", fromId, mapOf("streetAddress" to "12 Jalan Ampang", "geolocation" to "POINT(101.68650 3.13900)")),
            resource("addresses", toId, mapOf("streetAddress" to "3 Jalan Tun Razak")),
            resource("tpg_confirmation_photos", confirmationPhotoId, mapOf("mimetype" to "image/jpeg"),
                mapOf("pickupDispatchOrder" to ref("tpg_dispatch_orders", pickupId))))
        // The tests rely on objectsFromResponse keeping document order: parsed[0] is the pickup
        // and parsed[1] the dropoff, as the paths asserted on pickupId and dropoffId confirm.
        val parsed = OMUniverse.shared().apiClient!!.objectsFromResponse(TpgDispatchOrder::class.java, document(orders, *included))
        // Registers each parsed order in the shared universe, as a query's results would be,
        // before any command runs on it.
        parsed.forEach { OMUniverse.shared().touch(it) }
        return parsed[0] to parsed[1]
    }

    /**
     * Runs every task already queued on the paused main looper, without moving the clock. The
     * command tests call this before checking the statuses and errors that completions set.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun dispatchOrderIsParsedWithItsBookingItemPhotosAndAddresses() {
        val order = loadOrders().first
        assertEquals(DispatchType.Pickup, order.dispatchType)
        assertEquals("P-4821", order.pickupCode)
        // The expected value is parsed from the same ISO-8601 text, so the comparison covers the
        // whole instant, down to the milliseconds.
        assertEquals("2025-03-02T02:00:00.000Z".dateFromIso8601OrThrow, order.pickupAt)

        // A reference's actualObject resolves only if the included resource with that id was
        // parsed; the !! makes the test fail with an exception otherwise.
        val booking = order.booking!!.actualObject!!
        assertEquals(TpgBooking.BookingStatus.CONFIRMED, booking.bookingStatus)
        // The booking keeps its dispatchOrders in the order its relationship array lists them:
        // pickup, then dropoff.
        assertEquals(listOf(pickupId, dropoffId), booking.dispatchOrders.map { it.id })
        val request = booking.quotationRequest!!.actualObject!!
        assertEquals("+60 12-345 6789", request.senderPhone)
        val item = request.item!!.actualObject!!
        assertEquals(2, item.requiredManpower)
        assertEquals(listOf("https://files.test/sofa.jpg"), item.photos!!.map { it.actualObject!!.url })

        // Addresses carry their point as WKT, longitude first
        val from = order.fromAddress!!.actualObject!!
        assertEquals("12 Jalan Ampang", from.streetAddress)
        // The WKT text is POINT(101.68650 3.13900), so longitude 101.6865 comes first and latitude
        // 3.139 second; reading them in the other order would swap the pair.
        assertEquals(3.139 to 101.6865, from.geolocation!!.latitude to from.geolocation!!.longitude)
        assertEquals("3 Jalan Tun Razak", order.toAddress!!.actualObject!!.streetAddress)
        // Follows the photo's back reference to its order, which closes the loop from order to
        // photo and back.
        assertEquals(pickupId, order.pickupConfirmationPhoto!!.actualObject!!.pickupDispatchOrder!!.id)
    }

    @Test
    fun vehicleItemWithoutDimensionsIsParsed() {
        // The item has neither dimensions nor a weight attribute.
        val data = JSONArray().put(resource("tpg_items", itemId, mapOf("itemType" to "VEHICLE", "requiredManpower" to 1)))
        val item = OMUniverse.shared().apiClient!!.objectsFromResponse(TpgItem::class.java, document(data)).single()
        // A missing length parses to null, not to zero.
        assertEquals(TpgItem.ItemType.VEHICLE to null, item.itemType to item.length)
    }

    @Test
    fun dispatchStatusesKeepTheirWireValuesWithSpaces() {
        val wire = listOf("ASSIGNED", "STARTED", "PICKED UP", "PICKUP FAILED", "DROPPED OFF", "DROPOFF FAILED", "COMPLETED")
        // The extra "PICKED_UP" is not a wire value: an order with that status parses with a null
        // dispatchStatus, and the parse does not throw.
        val data = JSONArray((wire + "PICKED_UP").map { resource("tpg_dispatch_orders", UUID.randomUUID(), mapOf("dispatchType" to "DROPOFF", "dispatchStatus" to it)) })
        val orders = OMUniverse.shared().apiClient!!.objectsFromResponse(TpgDispatchOrder::class.java, document(data))

        assertEquals(listOf(DispatchStatus.Assigned, DispatchStatus.Started, DispatchStatus.PickedUp, DispatchStatus.PickupFailed,
            DispatchStatus.DroppedOff, DispatchStatus.DropoffFailed, DispatchStatus.Completed, null), orders.map { it.dispatchStatus })
        // dropLast(1) skips the order with the null status; for every other order, toJson writes
        // back the exact wire text, spaces included.
        assertEquals(wire, orders.dropLast(1).map { it.toJson().getString("dispatchStatus") })
    }

    @Test
    fun completePostsTheCodeAndAPickupThenNotifiesItsCompletion() {
        // Installed before loadOrders, so the commands issued below are recorded in client.sent.
        val client = RecordingApiClient.install()
        val (pickup, dropoff) = loadOrders()
        val errors = mutableListOf<Exception?>()
        pickup.complete("QR-PICKUP") { _, _, error -> errors += error }
        dropoff.complete("QR-DROPOFF") { _, _, error -> errors += error }
        idle()

        // Two complete calls yield three requests. The pickup's notify_pickup_completion is sent
        // only after its complete succeeds, so it comes after the dropoff's complete, which was
        // queued before idle(). The dropoff's completion sends no notification.
        assertEquals(listOf("tpg_dispatch_orders/$pickupId/complete", "tpg_dispatch_orders/$dropoffId/complete",
            "tpg_dispatch_orders/$pickupId/notify_pickup_completion"), client.sent.map { it.path.path })
        assertEquals(setOf(RequestMethod.POST), client.sent.map { it.method }.toSet())
        // The request body is a JSON:API document whose data type names the command.
        assertEquals("TpgDispatchOrderCompleteCommand", client.sent[0].document!!.getJSONObject("data").getString("type"))
        assertEquals(listOf("QR-PICKUP", "QR-DROPOFF"), client.sent.take(2).map { it.attributes.getString("completionCode") })
        // Each order becomes Completed only through its successful completion.
        assertEquals(listOf(DispatchStatus.Completed, DispatchStatus.Completed), listOf(pickup.dispatchStatus, dropoff.dispatchStatus))
        assertEquals(listOf(null, null), errors)

        // A refused code leaves the order as it was and notifies nobody
        val refusal = OMApiError(VolleyError("Invalid completion code."))
        // From now on every recorded request answers with no result and this error.
        client.reply = { null to refusal }
        // Set to a status other than Completed, to show that a failed complete leaves it
        // untouched.
        pickup.dispatchStatus = DispatchStatus.PickedUp
        pickup.complete("WRONG") { _, _, error -> errors += error }
        idle()
        // The refused complete is the last request: no notification follows it.
        assertEquals("tpg_dispatch_orders/$pickupId/complete", client.sent.last().path.path)
        assertEquals(DispatchStatus.PickedUp, pickup.dispatchStatus)
        // The callback receives the same error instance the client replied with.
        assertEquals(refusal, errors.last())
    }

    @Test
    fun assignmentAndItsNotificationsPostToTheOrder() {
        val client = RecordingApiClient.install()
        val (pickup, dropoff) = loadOrders()
        // The references carry only an id and a type; assign sends just these ids.
        val driver = OMReference<TpgDriverProfile>(UUID.randomUUID(), TpgDriverProfile::class.java)
        val vehicle = OMReference<Vehicle>(UUID.randomUUID(), Vehicle::class.java)
        val jobDate = "2025-03-03T01:30:00.000Z".dateFromIso8601OrThrow
        // Called without callbacks, so any errors from these three commands go unchecked here.
        pickup.assign(driver, vehicle, jobDate)
        pickup.notifyPickupAssignment()
        dropoff.notifyDropoffAssignment()
        var wrongType: Exception? = null
        // Asking a dropoff order for a pickup notification fails in the callback, and the asserted
        // paths show it sends no request.
        dropoff.notifyPickupAssignment { _, _, error -> wrongType = error }
        idle()

        assertEquals(listOf("tpg_dispatch_orders/$pickupId/assign", "tpg_dispatch_orders/$pickupId/notify_pickup_assignment",
            "tpg_dispatch_orders/$dropoffId/notify_dropoff_assignment"), client.sent.map { it.path.path })
        val assign = client.sent[0].attributes
        // Driver and vehicle go as UUID strings, and the job date as ISO-8601 in UTC with
        // milliseconds.
        assertEquals(listOf(driver.id.toString(), vehicle.id.toString(), "2025-03-03T01:30:00.000Z"),
            listOf(assign.getString("driver"), assign.getString("vehicle"), assign.getString("jobDate")))
        // After the assign, the order's own pickupAt and driver hold the values it sent.
        assertEquals(jobDate, pickup.pickupAt)
        assertEquals(driver, pickup.driver)
        assertEquals("Invalid dispatch type.", wrongType?.message)
    }

    @Test
    fun bookingCommandsPostToTheBooking() {
        val client = RecordingApiClient.install()
        val booking = loadOrders().first.booking!!.actualObject!!
        booking.cancel("Customer unreachable")
        booking.notifyCompletion()
        idle()

        assertEquals(listOf("tpg_bookings/$bookingId/cancel", "tpg_bookings/$bookingId/notify_completion"), client.sent.map { it.path.path })
        assertEquals("Customer unreachable", client.sent[0].attributes.getString("reason"))
        // Once the cancel completes during idle(), the booking's local status is CANCELLED.
        assertEquals(TpgBooking.BookingStatus.CANCELLED, booking.bookingStatus)
    }
}
