package com.melvonix.tpg.driver.android

import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.tpg.domain.logistics.TpgQuotation
import com.melvonix.tpg.domain.logistics.accept
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/**
 * The README's example of a caller using the library, on the stand-in gateway as the start command
 * runs it: sign in, load a quotation, accept it. Not a test by name; run it by name.
 */
@RunWith(RobolectricTestRunner::class)
class CallerExample : DriverAppTest() {
    @Test
    fun acceptAQuotation() {
        AppHost.signIn("60129876543", "transporter123")
        val reference = OMReference(UUID.fromString("dde9cd60-4088-4372-8c6e-d500e78cd182"), TpgQuotation::class.java)
        val quotation = AppHost.await<TpgQuotation?> { done -> reference.load { loaded, _ -> done(loaded) } }!!
        val error = AppHost.await<Exception?> { done -> quotation.accept { _, _, e -> done(e) } }
        println("Quotation ${quotation.priceInCents / 100} ${quotation.currency}: ${quotation.quotationStatus?.title} (error: $error)")
    }
}
