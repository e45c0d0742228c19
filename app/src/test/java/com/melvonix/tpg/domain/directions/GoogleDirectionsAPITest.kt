/*
 * Checks GoogleDirectionsAPI's route lookup against the gateway that DriverAppTest starts before
 * each test, whose address AppHost also sets as the directions URL. The test loads two seeded
 * addresses from the gateway and asks for the route between them. It then checks that a
 * destination without a geolocation gets a callback whose polyline, distance and error are all
 * null.
 */
package com.melvonix.tpg.domain.directions

import com.melvonix.tpg.domain.logistics.Address
import com.melvonix.tpg.driver.android.AppHost
import com.melvonix.tpg.driver.android.DriverAppTest
import com.melvonix.tpg.gateway.Gateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Route directions between two addresses, from the directions stand-in the setting points at. */
@RunWith(RobolectricTestRunner::class)
class GoogleDirectionsAPITest : DriverAppTest() {

    @Test
    fun routeBetweenTwoSeededAddressesAndNoneForAnAddressWithoutAPlace() {
        val directions = GoogleDirectionsAPI.shared(RuntimeEnvironment.getApplication())
        val tunRazak = Address(Gateway.`object`("936d0e1e-83c0-4da8-b197-d4e2e8d5b9e3"))
        val ss2 = Address(Gateway.`object`("e474e007-b2aa-40b4-b854-0d95a502a86a"))
        // The callback arrives asynchronously, so its three values are kept in one Triple and
        // polled by waitFor; null means no reply has come yet.
        var answer: Triple<String?, Int?, Exception?>? = null

        directions.get(tunRazak, ss2) { polyline, metres, error -> answer = Triple(polyline, metres, error) }
        assertTrue(AppHost.waitFor { answer != null })
        assertEquals(Triple("olhRw~ykRziG~jR", 11994, null), answer)

        // Cleared so the second waitFor waits for the new reply instead of passing at once on the
        // first.
        answer = null
        directions.get(tunRazak, Address().apply { geolocation = null }) { polyline, metres, error -> answer = Triple(polyline, metres, error) }
        assertTrue(AppHost.waitFor { answer != null })
        assertEquals(Triple(null, null, null), answer)
    }
}
