/*
 * Drives a signed-in driver app through its profile menu under Robolectric, using AppHost to
 * launch, tap, type and wait, and reading Gateway's stored objects to confirm what reached the
 * server side. openProfileMenu returns a signed-in DriverActivity already showing
 * TpgDriverProfileMenuFragment. logOut goes from that screen through the confirmation dialog back
 * to AuthMenuFragment, so the profile menu must be showing when it is called. Each test signs in
 * its own activity, and the password test reuses logOut so it can log in again with the new
 * password.
 */
package com.melvonix.tpg.driver.android

import android.view.View
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.driver.android.AccountTest.Companion.clickDialogButton
import com.melvonix.tpg.driver.android.feature.auth.menu.AuthMenuFragment
import com.melvonix.tpg.driver.android.feature.auth.updatepassword.IdentityUpdatePasswordFragment
import com.melvonix.tpg.driver.android.feature.tpgdispatchorder.menu.TpgDispatchOrderListMenuFragment
import com.melvonix.tpg.driver.android.feature.tpgdriverprofile.menu.TpgDriverProfileMenuFragment
import com.melvonix.tpg.gateway.Gateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The profile menu: changing the password, logging out, and the forced logout of a blacklisted session. */
@RunWith(RobolectricTestRunner::class)
class ProfileMenuTest : DriverAppTest() {

    @Test
    fun changedPasswordLogsIn() {
        val activity = openProfileMenu()
        // Waits until the profile's text is on screen before tapping anything on it.
        assertTrue(AppHost.waitFor { AppHost.hasText(activity, "Ahmad Razak") })
        AppHost.view<View>(activity, R.id.changePasswordButton).performClick()
        assertTrue(AppHost.waitForScreen(activity, IdentityUpdatePasswordFragment::class.java))
        val form = AppHost.view<View>(activity, R.id.updatePasswordForm)
        AppHost.type(form.findViewById(R.id.currentPasswordForm), SignInTest.DRIVER_PASSWORD)
        // "short" is one character under the minimum the error names, so the form shows the error.
        // Only the new password is retyped at the next step, so the current password typed above
        // must still be in its field after this failed submit.
        AppHost.type(form.findViewById(R.id.newPasswordForm), "short")
        AppHost.view<View>(activity, R.id.changePasswordButton).performClick()
        assertTrue(AppHost.hasText(activity, "Minimum 6 characters."))

        AppHost.type(form.findViewById(R.id.newPasswordForm), "changed-pass")
        AppHost.view<View>(activity, R.id.changePasswordButton).performClick()
        assertTrue(AppHost.waitFor { AppHost.hasText(activity, "Password Updated") })
        // The dialog button helper comes from AccountTest's companion. Dismissing the success
        // dialog has to bring back the profile menu, because logOut starts from that screen.
        clickDialogButton("OK")
        assertTrue(AppHost.waitForScreen(activity, TpgDriverProfileMenuFragment::class.java))
        logOut(activity)
        // Logging in with the new password rather than DRIVER_PASSWORD shows that the gateway
        // stored the change.
        AppHost.logIn(activity, SignInTest.DRIVER_PHONE, "changed-pass")
        assertTrue(AppHost.waitForScreen(activity, TpgDispatchOrderListMenuFragment::class.java))
    }

    @Test
    fun logOutReturnsToTheSignInMenu() {
        val activity = openProfileMenu()
        // The session id is captured before logging out, so the gateway's record of this exact
        // session can be checked afterwards.
        val session = OMUniverse.shared().currentUser!!.session.id.toString()
        logOut(activity)
        assertTrue(AppHost.waitFor { OMUniverse.shared().currentUser?.isAuthenticated == false })
        // The session object must carry _ended once the log-out reaches the gateway. org.json's
        // optBoolean gives false when the key is absent, so a missing flag fails the test.
        assertTrue(Gateway.`object`(session).optBoolean("_ended"))
    }

    @Test
    fun blacklistedSessionIsLoggedOutOnTheNextRequest() {
        val activity = AppHost.signedInDriver()
        // blacklistSessionsOf takes the phone number with its 60 prefix and returns a count. Here
        // it must be 1, the session signedInDriver opened.
        assertEquals(1, Gateway.blacklistSessionsOf("60123456789"))
        // Refreshing makes the app send a request with the blacklisted session. The test expects
        // that request to send the app back to the sign-in menu with an unauthenticated user.
        AppHost.refresh(AppHost.view(activity, R.id.refreshLayout))
        assertTrue(AppHost.waitForScreen(activity, AuthMenuFragment::class.java))
        assertTrue(AppHost.waitFor { OMUniverse.shared().currentUser?.isAuthenticated == false })
    }

    private fun openProfileMenu(): DriverActivity {
        val activity = AppHost.signedInDriver()
        // The account entry is a toolbar menu item, so it is triggered through the menu's
        // performIdentifierAction rather than by clicking a view.
        AppHost.view<androidx.appcompat.widget.Toolbar>(activity, R.id.toolbar).menu.performIdentifierAction(R.id.action_account, 0)
        assertTrue(AppHost.waitForScreen(activity, TpgDriverProfileMenuFragment::class.java))
        return activity
    }

    /** Taps Log Out on the profile menu, confirms, and waits for the sign-in menu. */
    private fun logOut(activity: DriverActivity) {
        AppHost.view<View>(activity, R.id.logoutButton).performClick()
        // The confirmation dialog has to be showing before its button can be found and clicked.
        assertTrue(AppHost.waitFor { AppHost.hasText(activity, "Are you sure you want to log out?") })
        clickDialogButton("Log Out")
        assertTrue(AppHost.waitForScreen(activity, AuthMenuFragment::class.java))
    }
}
