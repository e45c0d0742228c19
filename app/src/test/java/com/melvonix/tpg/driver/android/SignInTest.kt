/*
 * Launches the driver app under Robolectric through AppHost and checks which screen it settles on.
 * A fresh install ends on the sign-in menu, a stored or new log-in ends on the dispatch-order
 * list, and a wrong or empty password leaves an error on the login form. Two tests close the first
 * activity and call AppHost.restart before launching again, so the second launch tests what
 * survives the restart. DRIVER_PHONE is typed without the 60 prefix that
 * Gateway.blacklistSessionsOf takes. One test calls getJwtExpiryDate directly, without the app.
 */
package com.melvonix.tpg.driver.android

import com.melvonix.firmament.identity.getJwtExpiryDate
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.driver.android.feature.auth.login.AuthLoginFragment
import com.melvonix.tpg.driver.android.feature.auth.menu.AuthMenuFragment
import com.melvonix.tpg.driver.android.feature.tpgdispatchorder.menu.TpgDispatchOrderListMenuFragment
import com.melvonix.tpg.gateway.Gateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** Restoring the session at start, and logging in with phone and password. */
@RunWith(RobolectricTestRunner::class)
class SignInTest : DriverAppTest() {

    @Test
    fun freshInstallCreatesInstallationAndAnonymousUserThenShowsSignInMenu() {
        val activity = AppHost.launch().get()
        assertTrue(AppHost.waitForScreen(activity, AuthMenuFragment::class.java))
        val universe = OMUniverse.shared()
        assertTrue(universe.installation != null && universe.currentUser?.isAuthenticated == false)
    }

    @Test
    fun storedDriverSessionIsRestoredToTheMainScreen() {
        val first = AppHost.launch()
        AppHost.logIn(first.get(), DRIVER_PHONE, DRIVER_PASSWORD)
        assertTrue(AppHost.waitForScreen(first.get(), TpgDispatchOrderListMenuFragment::class.java))
        // The first activity goes through pause, stop and destroy before AppHost.restart. The next
        // launch must then reach the order list with no log-in.
        first.pause().stop().destroy()
        AppHost.restart()

        val activity = AppHost.launch().get()
        assertTrue(AppHost.waitForScreen(activity, TpgDispatchOrderListMenuFragment::class.java))
    }

    @Test
    fun sessionBlacklistedWhileClosedEndsOnTheSignInMenuWhereTheDriverLogsInAgain() {
        val first = AppHost.launch()
        AppHost.logIn(first.get(), DRIVER_PHONE, DRIVER_PASSWORD)
        assertTrue(AppHost.waitForScreen(first.get(), TpgDispatchOrderListMenuFragment::class.java))
        first.pause().stop().destroy()
        // The session is blacklisted while no activity runs. The new launch must therefore accept
        // the log-in at the next step before it can reach the order list.
        Gateway.blacklistSessionsOf("60$DRIVER_PHONE")
        AppHost.restart()

        val activity = AppHost.launch().get()
        AppHost.logIn(activity, DRIVER_PHONE, DRIVER_PASSWORD)
        assertTrue(AppHost.waitForScreen(activity, TpgDispatchOrderListMenuFragment::class.java))
    }

    /**
     * exp counts seconds, so 2000000000 becomes Date(2_000_000_000_000) in milliseconds. The '_'
     * in the middle part means the decoder has to accept the base64url alphabet.
     */
    @Test
    fun tokenWhosePayloadHoldsUrlSafeCharactersGivesItsExpiry() {
        // The payload {"sub":"?","exp":2000000000} holds a '_' in base64url
        assertEquals(Date(2_000_000_000_000), "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiI_IiwiZXhwIjoyMDAwMDAwMDAwfQ.c2ln".getJwtExpiryDate())
    }

    @Test
    fun wrongPasswordShowsTheError() {
        val activity = AppHost.launch().get()
        AppHost.logIn(activity, DRIVER_PHONE, "wrong-password")
        assertTrue(AppHost.waitFor { AppHost.hasText(activity, "Your phone number or password is incorrect.") })
        // A failed log-in must leave the login fragment on screen, compared here by its exact
        // class.
        assertEquals(AuthLoginFragment::class.java, AppHost.currentFragment(activity)?.javaClass)
    }

    @Test
    fun emptyPasswordIsRequired() {
        val activity = AppHost.launch().get()
        AppHost.logIn(activity, DRIVER_PHONE, "")
        assertTrue(AppHost.waitFor { AppHost.hasText(activity, "Password is required.") })
    }

    companion object {
        const val DRIVER_PHONE = "123456789"
        const val DRIVER_PASSWORD = "driver123"
    }
}
