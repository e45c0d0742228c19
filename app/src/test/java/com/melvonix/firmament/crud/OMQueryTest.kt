/*
 * Checks that OMQuery turns its filters, sort, includes, page limit and count flag into one
 * request URL with its query parameters in a fixed order, and that paging stops after a page
 * shorter than the limit. It also checks the literal that ScalarFilter.query writes for each
 * operator. A RecordingApiClient is installed so each sent request's path can be made into a full
 * URL and its parameters read back.
 */
package com.melvonix.firmament.crud

import android.net.Uri
import com.melvonix.firmament.apiclient.RecordingApiClient
import com.melvonix.firmament.apiclient.RecordingApiClient.Companion.document
import com.melvonix.firmament.apiclient.RecordingApiClient.Companion.resource
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.dateFromIso8601OrThrow
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder.DispatchStatus
import com.melvonix.tpg.domain.profiles.TpgDriverProfile
import com.melvonix.tpg.driver.android.AppHost
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID

/** The URL an OMQuery builds, and the SQL-like literals its scalar filters write. */
@RunWith(RobolectricTestRunner::class)
class OMQueryTest {
    /**
     * The reference gets a random id, so the expected filter texts interpolate driver.id instead
     * of holding a fixed value.
     */
    private val driver = OMReference<TpgDriverProfile>(UUID.randomUUID(), TpgDriverProfile::class.java)
    /**
     * Every MoreThan and LessThan filter uses this instant as its bound, so its UTC ISO 8601 text
     * is what the expected literals contain.
     */
    private val startOfDay = "2025-03-01T16:00:00.000Z".dateFromIso8601OrThrow

    @After fun endProcess() = AppHost.endProcess()

    @Test
    fun queryUrlCarriesFiltersSortIncludesAndPages() {
        // The installed client answers each sent request through its reply lambda and keeps the
        // requests, in order, in sent.
        val client = RecordingApiClient.install()
        // These are the page sizes replied in turn: two resources for the first request and one
        // for the second. A third request would find the deque empty.
        val page = ArrayDeque(listOf(2, 1))
        // Each reply is a document holding that many new dispatch-order resources with random ids,
        // paired with a null error.
        client.reply = { document(JSONArray(List(page.removeFirst()) { resource("tpg_dispatch_orders", UUID.randomUUID()) })) to null }

        // Each where call adds one term joined by AND at the top level. A single where given two
        // filters joins them with OR, as the expected filter text shows.
        val query = OMQuery(TpgDispatchOrder::class.java)
            .where(ScalarFilter(TpgDispatchOrder::dispatchStatus, ScalarFilterOperator.Equals(DispatchStatus.Completed)))
            .where(ScalarFilter(TpgDispatchOrder::pickupAt, ScalarFilterOperator.MoreThan(startOfDay, true)),
                ScalarFilter(TpgDispatchOrder::dropoffAt, ScalarFilterOperator.MoreThan(startOfDay, true)))
            .where(ScalarFilter(TpgDispatchOrder::driver, ScalarFilterOperator.Equals(driver)))
            .sortBy(TpgDispatchOrder::modifiedAt.descending(), TpgDispatchOrder::pickupAt.ascending())
            .include(TpgDispatchOrder::booking, TpgDispatchOrder::fromAddress)
            .includeNamed("booking.quotationRequest.item.photos")
            .limit(2)
            .includeCount(true)
        // execute sends page 0. The first nextResults follows a full page of 2 and sends page 1.
        // The second follows a page of 1, which is below the limit of 2, so it sends nothing.
        query.execute { }
        query.nextResults { }
        query.nextResults { }

        val urls = client.sent.map { Uri.parse(it.path.absoluteUrl("https://gateway.test/app-staging")) }
        assertEquals("https://gateway.test/app-staging/tpg_dispatch_orders", urls[0].buildUpon().clearQuery().toString())
        // The parameters come in this order: paging, count, filter, sort, then include.
        assertEquals(listOf("page[size]", "page[number]", "meta[count]", "filter", "sort", "include"), urls[0].queryParameterNames.toList())
        assertEquals("((dispatchStatus = 'COMPLETED') AND ((pickupAt >= '2025-03-01T16:00:00.000Z') OR (dropoffAt >= '2025-03-01T16:00:00.000Z'))" +
            " AND (driver = '${driver.id}'))", urls[0].getQueryParameter("filter"))
        // descending prefixes the name with "-" and ascending writes it bare. They are joined with
        // commas in the order given to sortBy.
        assertEquals("-modifiedAt,pickupAt", urls[0].getQueryParameter("sort"))
        // Properties passed to include come first, followed by the dotted paths from includeNamed.
        assertEquals("booking,fromAddress,booking.quotationRequest.item.photos", urls[0].getQueryParameter("include"))
        // A full page asks for the next one; a short page ends paging, so the third call sends nothing.
        assertEquals(listOf("2" to "0", "2" to "1"), urls.map { it.getQueryParameter("page[size]") to it.getQueryParameter("page[number]") })
        // Results build up across pages: 2 from page 0 plus 1 from page 1 gives 3.
        assertEquals(3, query.resultObjects.size)
        assertFalse(query.hasNextPage)
    }

    @Test
    fun scalarFilterLiterals() {
        // This helper returns the query text of one filter on any nullable comparable property of
        // a dispatch order.
        fun <V : Comparable<V>> q(property: kotlin.reflect.KProperty1<TpgDispatchOrder, V?>, operator: ScalarFilterOperator) = ScalarFilter(property, operator).query
        // Dates in UTC ISO 8601 whatever the device's zone: the start of 2 March in Kuala Lumpur
        val localMidnight = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kuala_Lumpur")).apply { clear(); set(2025, Calendar.MARCH, 2) }.time
        assertEquals("(pickupAt = '2025-03-01T16:00:00.000Z')", q(TpgDispatchOrder::pickupAt, ScalarFilterOperator.Equals(localMidnight)))
        // The boolean picks inclusive or strict comparison: true writes >= or <=, and false writes
        // > or <.
        assertEquals("(pickupAt >= '2025-03-01T16:00:00.000Z')", q(TpgDispatchOrder::pickupAt, ScalarFilterOperator.MoreThan(startOfDay, true)))
        assertEquals("(pickupAt > '2025-03-01T16:00:00.000Z')", q(TpgDispatchOrder::pickupAt, ScalarFilterOperator.MoreThan(startOfDay, false)))
        assertEquals("(dropoffAt <= '2025-03-01T16:00:00.000Z')", q(TpgDispatchOrder::dropoffAt, ScalarFilterOperator.LessThan(startOfDay, true)))
        assertEquals("(dropoffAt < '2025-03-01T16:00:00.000Z')", q(TpgDispatchOrder::dropoffAt, ScalarFilterOperator.LessThan(startOfDay, false)))
        // Single quotes doubled, in comparisons and in ILIKE
        assertEquals("(driverRemarks != 'O''Brien''s gate')", q(TpgDispatchOrder::driverRemarks, ScalarFilterOperator.NotEquals("O'Brien's gate")))
        // Like wraps the value in % on both sides and compares with ILIKE. The quote inside the
        // value is doubled, just as in the comparison above.
        assertEquals("(driverRemarks ILIKE '%it''s%')", q(TpgDispatchOrder::driverRemarks, ScalarFilterOperator.Like("it's")))
        // Wire values with spaces and references as their id
        assertEquals("(dispatchStatus = 'PICKED UP')", q(TpgDispatchOrder::dispatchStatus, ScalarFilterOperator.Equals(DispatchStatus.PickedUp)))
        assertEquals("(driver = '${driver.id}')", q(TpgDispatchOrder::driver, ScalarFilterOperator.Equals(driver)))
        // IsNull and IsNotNull take no value and write no quoted literal.
        assertEquals("(dropoffAt IS NULL)", q(TpgDispatchOrder::dropoffAt, ScalarFilterOperator.IsNull))
        assertEquals("(dropoffAt IS NOT NULL)", q(TpgDispatchOrder::dropoffAt, ScalarFilterOperator.IsNotNull))
        // The property builders make the same filters
        assertEquals("(id = '${driver.id}')", TpgDispatchOrder::id.equalsTo(driver.id).query)
    }
}
