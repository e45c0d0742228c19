package com.melvonix.tpg.common.android.view.tpgdriverprofile

import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.crud.ScalarFilter
import com.melvonix.firmament.crud.ScalarFilterOperator
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.Caller
import com.melvonix.tpg.common.android.showLayout
import com.melvonix.tpg.domain.profiles.TpgDriverProfile
import com.melvonix.tpg.domain.profiles.tpgTransporterProfile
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

/** A transporter adds a driver with TpgDriverProfileForm (its fields from the caller's layout) and lists the company's drivers. */
@RunWith(RobolectricTestRunner::class)
class TpgDriverProfileTest : DriverAppTest() {
    private val company get() = OMReference(OMUniverse.shared().currentUser!!.user.tpgTransporterProfile!!)

    @Before fun transporter() = Caller.signIn()

    @Test
    fun formCreatesTheCompanysNewDriver() {
        val form = showLayout(R.layout.caller_forms).findViewById<TpgDriverProfileForm>(R.id.driverProfileForm)
        form.configure(null, company)
        AppHost.type(form.findViewById(R.id.nameForm), "Farid Osman")
        AppHost.type(form.findViewById(R.id.phoneNumberForm), "172223333")
        AppHost.type(form.findViewById(R.id.identityCardStringForm), "900202-10-1234")
        Caller.pickDate(form.findViewById(R.id.licenseExpireAtDateForm), 300)

        val profile = form.model()!!
        assertNull(Caller.save(profile))
        val stored = Gateway.`object`(profile.id.toString())
        assertEquals("Farid Osman", stored.getString("name"))
        assertEquals(company.id.toString(), stored.getJSONObject("company").getString("id"))
    }

    @Test
    fun listShowsTheCompanysDrivers() {
        val query = OMQuery(TpgDriverProfile::class.java)
            .where(ScalarFilter(TpgDriverProfile::company, ScalarFilterOperator.Equals(company)))
            .include(TpgDriverProfile::company)
        val rows = Caller.shownRows(ArrayAdapter.forTpgDriverProfileList(Caller.results(query).toTypedArray()))
        assertTrue(rows.toString(), rows.containsAll(listOf("Ahmad Razak", "Siti Aminah", "Kumar Suspended")))
    }
}
