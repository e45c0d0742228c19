/*
 * Runs the domain layer's extension commands against the gateway, signed in as the seeded
 * transporter before each test. Each test loads seeded objects by id and runs a command through
 * AppHost.await, so the callback finishes before the next step. It then checks both the local
 * object and the gateway's stored JSON. Notification commands are checked through the command name
 * of the gateway's latest recorded notification. The tests cover dispatch assignment, booking and
 * quotation status changes, request broadcasts, bookmarks and read marks, promotions and checkout
 * locking, new-customer messages, and wallet totals.
 */
package com.melvonix.tpg.domain

import com.melvonix.firmament.apiclient.OMApiError
import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.dateFromIso8601OrThrow
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.common.android.Caller
import com.melvonix.tpg.domain.logistics.TpgBooking
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder
import com.melvonix.tpg.domain.logistics.TpgQuotation
import com.melvonix.tpg.domain.logistics.TpgQuotationRequest
import com.melvonix.tpg.domain.logistics.TpgQuotationRequestCancelCommand
import com.melvonix.tpg.domain.logistics.accept
import com.melvonix.tpg.domain.logistics.assign
import com.melvonix.tpg.domain.logistics.broadcast
import com.melvonix.tpg.domain.logistics.cancel
import com.melvonix.tpg.domain.logistics.isLocked
import com.melvonix.tpg.domain.logistics.notifyDropoffAssignment
import com.melvonix.tpg.domain.logistics.sendNotification
import com.melvonix.tpg.domain.logistics.toggleTransporterBookmark
import com.melvonix.tpg.domain.logistics.unlock
import com.melvonix.tpg.domain.merchantable.TpgOrder
import com.melvonix.tpg.domain.merchantable.TpgPromotion
import com.melvonix.tpg.domain.merchantable.applyPromotion
import com.melvonix.tpg.domain.merchantable.checkoutAndLock
import com.melvonix.tpg.domain.messaging.markAllRead
import com.melvonix.tpg.domain.profiles.TpgCustomerProfile
import com.melvonix.tpg.domain.profiles.TpgDriverProfile
import com.melvonix.tpg.domain.profiles.TpgTransporterProfile
import com.melvonix.tpg.domain.profiles.Vehicle
import com.melvonix.tpg.domain.profiles.sendFirstUsePromoMessage
import com.melvonix.tpg.domain.profiles.sendWelcomeMessage
import com.melvonix.tpg.domain.wallet.WltWallet
import com.melvonix.tpg.domain.wallet.calculateNettEarnedAndTotalWithdrawn
import com.melvonix.tpg.domain.wallet.calculateTotalEarned
import com.melvonix.tpg.driver.android.AppHost.await
import com.melvonix.tpg.driver.android.DispatchOrdersTest.Companion.DROPOFF_BK003
import com.melvonix.tpg.driver.android.DriverAppTest
import com.melvonix.tpg.gateway.Gateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.UUID

/** The domain layer's commands as a library caller runs them on the stand-in gateway, signed in as the seeded transporter. */
@RunWith(RobolectricTestRunner::class)
class DomainCommandsTest : DriverAppTest() {

    @Before fun signIn() = Caller.signIn()

    private fun stored(id: String) = Gateway.`object`(id)

    /**
     * last() throws if the gateway has recorded no notification yet, so it is read only after a
     * notifying command has succeeded.
     */
    private fun lastNotification() = Gateway.notifications().last().getString("command")

    @Test
    fun dispatchOrderIsAssignedAndItsDriverNotified() {
        // DROPOFF_BK003 is shared with DispatchOrdersTest.
        val order = Caller.load(DROPOFF_BK003, TpgDispatchOrder::class.java)
        val jobDate = "2030-01-02T03:00:00.000Z".dateFromIso8601OrThrow
        val driver = OMReference(UUID.fromString(SITI), TpgDriverProfile::class.java)
        assertNull(await<Exception?> { done -> order.assign(driver, OMReference(UUID.fromString(VAN), Vehicle::class.java), jobDate) { _, _, e -> done(e) } })
        // The job date passed to assign is stored as this order's dropoffAt, in the same ISO 8601
        // string it was parsed from, and driver holds the assigned driver's id.
        assertEquals(SITI to "2030-01-02T03:00:00.000Z", stored(DROPOFF_BK003).let { it.getJSONObject("driver").getString("id") to it.getString("dropoffAt") })

        assertNull(await<Exception?> { done -> order.notifyDropoffAssignment { _, _, e -> done(e) } })
        assertEquals("notify_dropoff_assignment", lastNotification())
    }

    @Test
    fun bookingIsCancelledOnce() {
        val booking = Caller.load(BK001, TpgBooking::class.java)
        assertNull(await<Exception?> { done -> booking.cancel("Customer unreachable") { _, _, e -> done(e) } })
        // cancel updates the loaded booking's status as well as the stored one.
        assertEquals(TpgBooking.BookingStatus.CANCELLED, booking.bookingStatus)
        assertEquals("CANCELLED" to "Customer unreachable", stored(BK001).let { it.getString("bookingStatus") to it.getString("cancellationReason") })

        // A second cancel is rejected. The result is cast to OMApiError, so a null or any other
        // error fails the test here, and the first JSON:API error must carry the title Invalid
        // Status.
        val again = await<Exception?> { done -> booking.cancel(null) { _, _, e -> done(e) } } as OMApiError
        assertEquals("Invalid Status", again.jsonApiErrors.first().title)
    }

    @Test
    fun quotationsAreAcceptedCancelledAndNotified() {
        val chosen = Caller.load(QUOTATION, TpgQuotation::class.java)
        val other = Caller.load(OTHER_QUOTATION, TpgQuotation::class.java)
        assertNull(await<Exception?> { done -> chosen.accept { _, _, e -> done(e) } })
        assertNull(await<Exception?> { done -> other.cancel { _, _, e -> done(e) } })
        // Accepting one quotation and cancelling the other are separate calls; locally the
        // statuses are enum values, while the gateway stores uppercase strings.
        assertEquals(listOf(TpgQuotation.QuotationStatus.Accepted, TpgQuotation.QuotationStatus.Cancelled), listOf(chosen.quotationStatus, other.quotationStatus))
        assertEquals(listOf("ACCEPTED", "CANCELLED"), listOf(stored(QUOTATION), stored(OTHER_QUOTATION)).map { it.getString("quotationStatus") })

        assertNull(await<Exception?> { done -> chosen.sendNotification { _, _, e -> done(e) } })
        assertEquals("send_notification", lastNotification())
    }

    @Test
    fun pendingRequestIsBroadcastBookmarkedReadAndCancelled() {
        // Here the quotationBroadcasts relation is loaded along with the request, unlike in the
        // next test.
        val request = Caller.load(REQUEST, TpgQuotationRequest::class.java, TpgQuotationRequest::quotationBroadcasts)
        assertNull(await<Exception?> { done -> request.broadcast { _, _, e -> done(e) } })
        assertEquals("broadcast", lastNotification())

        val transporter = Caller.load(TRANSPORTER_PROFILE, TpgTransporterProfile::class.java)
        assertNull(await<Exception?> { done -> request.toggleTransporterBookmark(transporter) { _, _, e -> done(e) } })
        // Each toggle flips the bookmark: the first adds one entry both locally and on the
        // gateway, and the second removes it, leaving 0 and 0.
        assertEquals(1 to 1, request.transporterBookmarks.size to stored(REQUEST).getJSONArray("transporterBookmarks").length())
        assertNull(await<Exception?> { done -> request.toggleTransporterBookmark(transporter) { _, _, e -> done(e) } })
        assertEquals(0 to 0, request.transporterBookmarks.size to stored(REQUEST).getJSONArray("transporterBookmarks").length())

        // markAllRead with the NEW_QUOTATION argument sets messagesLatestReadAt on the request's
        // broadcast.
        assertNull(await<Exception?> { done -> request.markAllRead("NEW_QUOTATION") { _, _, e -> done(e) } })
        assertFalse(stored(BROADCAST).isNull("messagesLatestReadAt"))

        // Cancelling here queues the command object on CommandManager directly, and its callback
        // carries the result back to await.
        assertNull(await<Exception?> { done -> CommandManager.shared.addToQueue(TpgQuotationRequestCancelCommand(request) { _, _, e -> done(e) }) })
        assertEquals("CANCELLED", stored(REQUEST).getString("quotationRequestStatus"))
    }

    @Test
    fun markingAllReadKeepsTheBroadcastsThatAreNotLoaded() {
        val request = Caller.load(REQUEST, TpgQuotationRequest::class.java)
        // The request is loaded without quotationBroadcasts, yet after markAllRead its
        // quotationBroadcasts must list exactly BROADCAST.
        assertNull(await<Exception?> { done -> request.markAllRead("NEW_QUOTATION") { _, _, e -> done(e) } })
        assertEquals(listOf(BROADCAST), request.quotationBroadcasts.map { it.id.toString() })
    }

    @Test
    fun orderTakesAPromotionThenChecksOutLockingItsQuotationUntilUnlocked() {
        val order = Caller.load(ORDER, TpgOrder::class.java)
        val promotion = Caller.load(PROMOTION, TpgPromotion::class.java)
        assertNull(await<Exception?> { done -> order.applyPromotion(promotion) { _, _, e -> done(e) } })
        // After the promotion the order holds a total of 14400 cents and a discount of 1600 cents;
        // the two add up to 16000.
        assertEquals(listOf(14400, 1600), listOf(order.totalPriceCents, order.discountedValueCents))
        assertEquals("WELCOME10", order.promoCode)

        assertNull(await<Exception?> { done -> order.checkoutAndLock { _, _, e -> done(e) } })
        // Checkout moves the stored order to AWAITING_PAYMENT and keeps the discounted total of
        // 14400 cents.
        assertEquals("AWAITING_PAYMENT" to 14400, stored(ORDER).let { it.getString("status") to it.getInt("totalPriceCents") })
        // The quotation is loaded fresh after checkout, so isLocked reflects the lock that
        // checkout wrote.
        val quotation = Caller.load(QUOTATION, TpgQuotation::class.java)
        assertTrue(quotation.isLocked)
        assertNull(await<Exception?> { done -> quotation.unlock { _, _, e -> done(e) } })
        // unlock clears lockUntil on the gateway.
        assertTrue(stored(QUOTATION).isNull("lockUntil"))
    }

    @Test
    fun newCustomerGetsTheWelcomeAndFirstUsePromoMessages() {
        assertNull(await<Exception?> { done -> OMUniverse.shared().logout(done) }) // a new, anonymous user
        val profile = TpgCustomerProfile(OMUniverse.shared().currentUser!!.user)
        // The new profile is touched into the universe and saved before either message command
        // runs on it.
        OMUniverse.shared().touch(profile)
        assertNull(await<Exception?> { done -> profile.save { _, e -> done(e) } })
        assertNull(await<Exception?> { done -> profile.sendWelcomeMessage { _, _, e -> done(e) } })
        assertNull(await<Exception?> { done -> profile.sendFirstUsePromoMessage { _, _, e -> done(e) } })
        // takeLast(2) checks that the two commands were recorded in the order they were sent.
        assertEquals(listOf("send_welcome_message", "send_first_use_promo_message"), Gateway.notifications().takeLast(2).map { it.getString("command") })
    }

    @Test
    fun walletTotalsCountCompletedEarningsAndCashouts() {
        // The wallet is used as a bare reference by id; nothing about it is loaded first.
        val wallet = OMReference(UUID.fromString(WALLET), WltWallet::class.java)
        assertEquals(34000 to 10000, await<Pair<Int?, Int?>> { done -> wallet.calculateNettEarnedAndTotalWithdrawn(null, null) { earned, withdrawn, _ -> done(earned to withdrawn) } })
        // 10 × 86,400,000 ms is 864,000,000 ms, so the lower bound is ten days before now, and the
        // upper bound is left null.
        val lastTenDays = Date(System.currentTimeMillis() - 10 * 86_400_000L)
        assertEquals(15500, await<Int?> { done -> wallet.calculateTotalEarned(lastTenDays, null) { total, _ -> done(total) } })
    }

    companion object {
        const val SITI = "a9b3d1a2-43f9-400c-ba98-666ace1c9c17"
        const val VAN = "bc1e3ac1-c27d-44ec-b72c-2c2678629522"
        const val BK001 = "800a4c94-16f5-41ee-9e9d-19e796d2f9e0"
        const val TRANSPORTER_PROFILE = "9623d7cf-a9ae-4a34-a544-99c7001d9a88"
        const val REQUEST = "990ebc45-0d30-4dcf-b7b4-8376530b172b"
        const val QUOTATION = "dde9cd60-4088-4372-8c6e-d500e78cd182"
        const val OTHER_QUOTATION = "9922e37a-429a-4b76-bf87-439abd8b8b39"
        const val BROADCAST = "1600b98b-e12c-4d0b-a173-577f26cc5ef4"
        const val ORDER = "87e0704f-d21a-48be-9901-59c86006f447"
        const val PROMOTION = "04caf433-3a9a-41b1-aa7f-86df368e8d10"
        const val WALLET = "4263203d-bcd6-4fc3-aa9b-566d5442705c"
    }
}
