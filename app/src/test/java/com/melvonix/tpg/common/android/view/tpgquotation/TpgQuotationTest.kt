/*
 * Drives TpgQuotationForm and the quotation lists as the transporter, signed in before each test.
 * The form test answers the PENDING request by typing a price and picking items from two
 * Robolectric alert dialogs, then checks the saved copy on the gateway. The list test renders the
 * company's quotations through two different adapters and expects the same texts from both.
 */
package com.melvonix.tpg.common.android.view.tpgquotation

import android.view.View
import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.crud.ScalarFilter
import com.melvonix.firmament.crud.ScalarFilterOperator
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.firmament.view.adapter.SingleViewTypeConfiguration
import com.melvonix.tpg.common.android.Caller
import com.melvonix.tpg.common.android.showLayout
import com.melvonix.tpg.domain.logistics.TpgQuotation
import com.melvonix.tpg.domain.logistics.TpgQuotationRequest
import com.melvonix.tpg.driver.android.AppHost
import com.melvonix.tpg.driver.android.DriverAppTest
import com.melvonix.tpg.driver.android.R
import com.melvonix.tpg.gateway.Gateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.UUID

/** A transporter quotes a pending request with TpgQuotationForm (its fields from the caller's layout), and lists its quotations. */
@RunWith(RobolectricTestRunner::class)
class TpgQuotationTest : DriverAppTest() {
    @Before fun transporter() = Caller.signIn()

    @Test
    fun formQuotesAPendingRequest() {
        val request = Caller.results(OMQuery(TpgQuotationRequest::class.java)
            .where(ScalarFilter(TpgQuotationRequest::id, ScalarFilterOperator.Equals(UUID.fromString(PENDING))))).single()
        val form = showLayout(R.layout.caller_forms).findViewById<TpgQuotationForm>(R.id.quotationForm)
        form.configure(request, null)
        // The price is typed in whole units: 180 becomes priceInCents 18000, that is 180 × 100.
        AppHost.type(form.findViewById(R.id.priceForm), "180")
        form.findViewById<View>(R.id.vehicleTypeForm).performClick()
        // The dialog item is clicked by Van's index in VehicleType.all, so the dialog must list
        // the types in that order; the gateway stores the choice as VAN.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(TpgQuotation.VehicleType.all.indexOf(TpgQuotation.VehicleType.Van))
        form.findViewById<View>(R.id.selectValidUntilButton).performClick()
        // Each dialog click reads the latest alert dialog, so the valid-until list clicked here is
        // the one opened by the click just before.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)

        val quotation = form.model()!!
        assertNull(Caller.save(quotation))
        val stored = Gateway.`object`(quotation.id.toString())
        assertEquals(18000, stored.getInt("priceInCents"))
        assertEquals("VAN", stored.getString("vehicleType"))
        assertEquals(PENDING, stored.getJSONObject("quotationRequest").getString("id"))
    }

    @Test
    fun listsShowTheCompanysQuotations() {
        val quotations = Caller.results(OMQuery(TpgQuotation::class.java)
            .where(ScalarFilter(TpgQuotation::company, ScalarFilterOperator.Equals(Caller.company)))
            .include(TpgQuotation::company, TpgQuotation::quotationRequest)).toTypedArray()
        // The transporter's list (with its footer), and the plain quotation cells.
        val transporterRows = Caller.shownRows(ArrayAdapter.forTpgQuotationList(quotations).decoratedWithFooter(null))
        val plainRows = Caller.shownRows(ArrayAdapter(quotations, itemViewConfigurator = SingleViewTypeConfiguration(R.layout.cell_tpg_quotation, TpgQuotationViewHolder::class)))
        listOf(transporterRows, plainRows).forEach { rows ->
            assertTrue(rows.toString(), rows.containsAll(listOf("Kargo Jaya Logistics", "RM155.00", "RM160.00")))
        }
    }

    companion object {
        const val PENDING = "955ef681-1dae-4d81-b980-03a66c17e871"
    }
}
