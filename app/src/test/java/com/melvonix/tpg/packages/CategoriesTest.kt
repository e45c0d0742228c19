/*
 * Signs in through Caller, loads the object whose id is REQUEST as a ConcreteCategorizable, and
 * sets its categories to the single FURNITURE reference. It then checks both the client object and
 * Gateway's stored copy. The await helper turns each callback into a returned value: the object
 * load gives, or the error setCategories reports. The stored object must list FURNITURE first and
 * hold a categoryCount of 1.
 */
package com.melvonix.tpg.packages

import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.tpg.common.android.Caller
import com.melvonix.tpg.domain.DomainCommandsTest.Companion.REQUEST
import com.melvonix.tpg.driver.android.AppHost.await
import com.melvonix.tpg.driver.android.DriverAppTest
import com.melvonix.tpg.gateway.Gateway
import com.melvonix.tpg.packages.categories.CatCategory
import com.melvonix.tpg.packages.categories.ConcreteCategorizable
import com.melvonix.tpg.packages.categories.setCategories
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** Categorizing an object (here the pending quotation request) as a library caller does on the stand-in gateway. */
@RunWith(RobolectricTestRunner::class)
class CategoriesTest : DriverAppTest() {
    @Test
    fun categorizableTakesTheChosenCategories() {
        Caller.signIn()
        val categorizable = await<ConcreteCategorizable?> { done -> OMReference(UUID.fromString(REQUEST), ConcreteCategorizable::class.java).load { obj, _ -> done(obj) } }!!
        val furniture = OMReference(UUID.fromString(FURNITURE), CatCategory::class.java)
        // A null error means the gateway accepted the command. Any exception is returned by await
        // and fails assertNull.
        assertNull(await<Exception?> { done -> categorizable.setCategories(mutableListOf(furniture)) { _, _, e -> done(e) } })
        assertEquals(listOf(furniture.id), categorizable.categories.map { it.id })
        val stored = Gateway.`object`(REQUEST)
        assertEquals(FURNITURE to 1, stored.getJSONArray("categories").getJSONObject(0).getString("id") to stored.getInt("categoryCount"))
    }

    companion object {
        const val FURNITURE = "b789b755-ed2e-45fb-973e-e27a385f4614"
    }
}
