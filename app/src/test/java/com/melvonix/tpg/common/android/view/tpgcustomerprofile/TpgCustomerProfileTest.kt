/*
 * Loads every customer profile, renders them with the customer-profile list adapter, and checks
 * that two seeded names appear among the shown rows.
 */
package com.melvonix.tpg.common.android.view.tpgcustomerprofile

import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.Caller
import com.melvonix.tpg.domain.profiles.TpgCustomerProfile
import com.melvonix.tpg.driver.android.DriverAppTest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Customer profile cells, listed from the gateway. */
@RunWith(RobolectricTestRunner::class)
class TpgCustomerProfileTest : DriverAppTest() {

    @Test
    fun cellsShowEachCustomer() {
        Caller.signIn()
        val profiles = Caller.results(OMQuery(TpgCustomerProfile::class.java)).toTypedArray()
        val rows = Caller.shownRows(ArrayAdapter.forTpgCustomerProfileList(profiles))
        // containsAll ignores order and extra rows, and rows.toString() is the failure message, so
        // a failure lists what was actually shown.
        assertTrue(rows.toString(), rows.containsAll(listOf("Tan Mei Ling", "Nurul Huda")))
    }
}
