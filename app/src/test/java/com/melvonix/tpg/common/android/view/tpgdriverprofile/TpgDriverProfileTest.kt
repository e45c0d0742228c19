/*
 * Exercises TpgDriverProfileForm and the driver list as the transporter, who is signed in by
 * @Before for each test. The first test fills in a new driver's form and saves the user,
 * identities and profile. It then logs out and walks the driver app's forgot-password, login and
 * phone-verification screens until the dispatch order list appears. The second test edits a seeded
 * driver's email, and the third renders the company's drivers through the list adapter.
 */
package com.melvonix.tpg.common.android.view.tpgdriverprofile

import android.view.View
import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.crud.ScalarFilter
import com.melvonix.firmament.crud.ScalarFilterOperator
import com.melvonix.firmament.identity.User
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.Caller
import com.melvonix.tpg.common.android.showLayout
import com.melvonix.tpg.domain.profiles.TpgDriverProfile
import com.melvonix.tpg.domain.profiles.phoneNumber
import com.melvonix.tpg.driver.android.AccountTest
import com.melvonix.tpg.driver.android.AppHost
import com.melvonix.tpg.driver.android.DriverAppTest
import com.melvonix.tpg.driver.android.R
import com.melvonix.tpg.driver.android.feature.auth.login.AuthLoginFragment
import com.melvonix.tpg.driver.android.feature.auth.verify.IdentityVerificationFragment
import com.melvonix.tpg.driver.android.feature.tpgdispatchorder.menu.TpgDispatchOrderListMenuFragment
import com.melvonix.tpg.gateway.Gateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A transporter adds a driver with TpgDriverProfileForm (its fields from the caller's layout), edits one and lists the company's drivers. */
@RunWith(RobolectricTestRunner::class)
class TpgDriverProfileTest : DriverAppTest() {
    @Before fun transporter() = Caller.signIn()

    @Test
    fun newDriverFromTheFormSetsAPasswordAndSignsIn() {
        val form = showLayout(R.layout.caller_forms).findViewById<TpgDriverProfileForm>(R.id.driverProfileForm)
        // A null profile together with the caller's company makes the form build a new driver for
        // that company.
        form.configure(null, Caller.company)
        AppHost.type(form.findViewById(R.id.nameForm), "Farid Osman")
        AppHost.type(form.findViewById(R.id.phoneNumberForm), "172223333")
        AppHost.type(form.findViewById(R.id.identityCardStringForm), "900202-10-1234")
        Caller.pickDate(form.findViewById(R.id.licenseExpireAtDateForm), 300)

        val profile = form.model()!!
        // The caller saves the user, its two identities, then the profile.
        val user = profile.user.actualObject as User
        (listOf(user) + user.identities!!.map { it.actualObject!! } + profile).forEach { assertNull(Caller.save(it)) }
        val stored = Gateway.`object`(profile.id.toString())
        assertEquals("Farid Osman", stored.getString("name"))
        assertEquals(Caller.company.id.toString(), stored.getJSONObject("company").getString("id"))

        // The new driver, on the driver app: Forgot Password, then log in and verify the phone.
        assertNull(AppHost.await<Exception?> { done -> OMUniverse.shared().logout(done) })
        val activity = AppHost.launch().get()
        AccountTest.openForgotPassword(activity)
        // The reset is requested with +60172223333, the code is looked up and the password reset
        // under 60172223333, and login types only 172223333.
        AccountTest.requestReset(activity, "+60172223333")
        // The reset code is kept so the test can later wait for a different, newer code.
        val resetCode = Gateway.lastCode("60172223333")
        AccountTest.resetPassword(activity, "60172223333", "farid-pass")
        assertTrue(AppHost.waitFor { AppHost.hasText(activity, "Password Updated") })
        AccountTest.clickDialogButton("OK")
        assertTrue(AppHost.waitForScreen(activity, AuthLoginFragment::class.java))
        AppHost.submitLogin(activity, "172223333", "farid-pass")
        assertTrue(AppHost.waitForScreen(activity, IdentityVerificationFragment::class.java))
        // Logging in with an unverified phone sends a new code. Waiting until lastCode differs
        // from the reset code makes sure the verification form gets that new code.
        assertTrue(AppHost.waitFor { Gateway.lastCode("60172223333") != resetCode })
        AppHost.type(AppHost.view(activity, R.id.identityVerificationForm), Gateway.lastCode("60172223333"))
        AppHost.view<View>(activity, R.id.verifyButton).performClick()
        assertTrue(AppHost.waitForScreen(activity, TpgDispatchOrderListMenuFragment::class.java))
    }

    @Test
    fun seededDriverOpenedForEditingGivesItsPhoneAndSavesAChange() {
        val query = OMQuery(TpgDriverProfile::class.java)
            .where(ScalarFilter(TpgDriverProfile::name, ScalarFilterOperator.Equals("Ahmad Razak")))
            .includeNamed("user", "user.identities")
        val form = showLayout(R.layout.caller_forms).findViewById<TpgDriverProfileForm>(R.id.driverProfileForm)
        // isEditing is set before configure, so the profile is bound with the form already in its
        // editing state.
        form.isEditing = true
        // single() fails if no driver, or more than one driver, has this name; the includes load
        // the user and its identities along with the profile.
        form.configure(Caller.results(query).single())
        // The phone number read from the form's model is expected in the 60-prefixed form, without
        // a plus.
        assertEquals("60123456789", form.model()?.phoneNumber)

        AppHost.type(form.findViewById(R.id.emailForm), "ahmad.razak@driver.example")
        val profile = form.model()!!
        assertNull(Caller.save(profile))
        assertEquals("ahmad.razak@driver.example", Gateway.`object`(profile.id.toString()).getString("email"))
    }

    @Test
    fun listShowsTheCompanysDrivers() {
        val query = OMQuery(TpgDriverProfile::class.java)
            .where(ScalarFilter(TpgDriverProfile::company, ScalarFilterOperator.Equals(Caller.company)))
            .include(TpgDriverProfile::company)
        val rows = Caller.shownRows(ArrayAdapter.forTpgDriverProfileList(Caller.results(query).toTypedArray()))
        // containsAll ignores order and any extra drivers of the company.
        assertTrue(rows.toString(), rows.containsAll(listOf("Ahmad Razak", "Siti Aminah", "Kumar Suspended")))
    }
}
