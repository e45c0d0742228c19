/*
 * Drives VehicleForm and the vehicle list as the transporter, signed in before each test. The form
 * test builds a new vehicle for the caller's company, saves it and checks the fields the gateway
 * stored. The list test queries the company's vehicles and checks that the rows show a seeded
 * vehicle number and road tax number.
 */
package com.melvonix.tpg.common.android.view.vehicle

import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.crud.ScalarFilter
import com.melvonix.firmament.crud.ScalarFilterOperator
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.Caller
import com.melvonix.tpg.common.android.showLayout
import com.melvonix.tpg.domain.profiles.Vehicle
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

/** A transporter adds a vehicle with VehicleForm (its fields from the caller's layout) and lists the company's vehicles. */
@RunWith(RobolectricTestRunner::class)
class VehicleTest : DriverAppTest() {
    @Before fun transporter() = Caller.signIn()

    @Test
    fun formCreatesTheCompanysNewVehicle() {
        val form = showLayout(R.layout.caller_forms).findViewById<VehicleForm>(R.id.vehicleForm)
        // A null vehicle together with the caller's company makes the form create a new vehicle
        // owned by that company.
        form.configure(null, Caller.company)
        AppHost.type(form.findViewById(R.id.vehicleNumberStringForm), "BKL 5678")
        AppHost.type(form.findViewById(R.id.roadTaxNumberStringForm), "RT-55501")
        Caller.pickDate(form.findViewById(R.id.roadTaxExpireAtDateForm), 200)

        val vehicle = form.model()!!
        // The model is saved as it is and must return null before the gateway copy is read.
        assertNull(Caller.save(vehicle))
        val stored = Gateway.`object`(vehicle.id.toString())
        assertEquals("BKL 5678", stored.getString("vehicleNumber"))
        assertEquals("RT-55501", stored.getString("roadTaxNumber"))
    }

    @Test
    fun listShowsTheCompanysVehicles() {
        val query = OMQuery(Vehicle::class.java).where(ScalarFilter(Vehicle::company, ScalarFilterOperator.Equals(Caller.company)))
        val rows = Caller.shownRows(ArrayAdapter.forVehicleList(Caller.results(query).toTypedArray()))
        // Rows are compared as plain texts, ignoring order and extra rows.
        assertTrue(rows.toString(), rows.containsAll(listOf("WXY 1234", "RT-88812")))
    }
}
