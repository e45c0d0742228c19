/*
 * Drives DriverActivity through the sign-in screens against the gateway that DriverAppTest starts
 * for each test, on a device with a Malaysian SIM, so the phone fields start with dial code 60.
 * Each test launches the activity and taps and types through AppHost's view lookups. It waits on
 * the main looper with waitFor or waitForScreen, because the app's requests finish asynchronously.
 * Verification and reset codes are read from Gateway.lastCode, keyed by the full digit identifier,
 * which is why UNVERIFIED and DRIVER include the 60 prefix. The companion holds the shared phones
 * and the dialog, forgot-password and reset steps.
 */
package com.melvonix.tpg.driver.android

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.driver.android.feature.auth.login.AuthLoginFragment
import com.melvonix.tpg.driver.android.feature.auth.menu.AuthMenuFragment
import com.melvonix.tpg.driver.android.feature.auth.requestreset.IdentityRequestResetFragment
import com.melvonix.tpg.driver.android.feature.auth.resetpassword.IdentityResetPasswordFragment
import com.melvonix.tpg.driver.android.feature.auth.verify.IdentityVerificationFragment
import com.melvonix.tpg.driver.android.feature.tpgdispatchorder.menu.TpgDispatchOrderListMenuFragment
import com.melvonix.tpg.gateway.Gateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Accounts that are not drivers, the sign-in menu, verifying the identity, and resetting the password. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : DriverAppTest() {

    /**
     * The first launch signs a transporter in. After the restart the stored session is still
     * there, so the second launch starts signed in and must ask for a log-out.
     */
    @Test
    fun signedInTransporterAtStartIsAskedToLogOutAndReturnsToTheSignInMenu() {
        val first = AppHost.launch()
        AppHost.logIn(first.get(), TRANSPORTER_PHONE, "transporter123")
        assertTrue(AppHost.waitFor { AppHost.hasText(first.get(), "Unsupported Profile") })
        // Takes the first activity through the end of its lifecycle, so it is gone before the
        // process restarts.
        first.pause().stop().destroy()
        // Clears the framework's singletons, then runs DriverApplication.onCreate again, as a new
        // process would.
        AppHost.restart()

        val activity = AppHost.launch().get()
        assertTrue(AppHost.waitFor { AppHost.hasText(activity, "Transporters or Drivers should use this app.") })
        clickDialogButton("Log Out")
        assertTrue(AppHost.waitForScreen(activity, AuthMenuFragment::class.java))
        // Logging out keeps a current user but marks it unauthenticated.
        assertTrue(AppHost.waitFor { OMUniverse.shared().currentUser?.isAuthenticated == false })
    }

    @Test
    fun signInMenuOpensTermsAndLogin() {
        val activity = AppHost.launch().get()
        assertTrue(AppHost.waitForScreen(activity, AuthMenuFragment::class.java))
        // The terms button opens the URL from the tpg_transporter_terms_url setting, which loads
        // asynchronously, so the click waits until the setting is present.
        assertTrue(AppHost.waitFor { OMUniverse.shared().settingsWithKey("tpg_transporter_terms_url").isNotEmpty() })
        AppHost.view<View>(activity, R.id.termsButton).performClick()
        // The intent the terms button started, recorded by Robolectric instead of opening a
        // browser.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.example.com/transporter-terms", intent.dataString)

        AppHost.view<View>(activity, R.id.loginButton).performClick()
        assertTrue(AppHost.waitForScreen(activity, AuthLoginFragment::class.java))
    }

    @Test
    fun transporterLoginIsAskedToLogOutAndStaysOnTheLoginScreen() {
        val activity = AppHost.launch().get()
        AppHost.logIn(activity, TRANSPORTER_PHONE, "transporter123")
        // The phone was typed as 129876543 without a dial code; the message shows 60129876543, so
        // the form adds the SIM's 60 and keeps digits only.
        assertTrue(AppHost.waitFor { AppHost.hasText(activity, "60129876543 is associated with a Transporter account.") })
        clickDialogButton("Log Out")
        // Waits for both the log-out and the closed dialog; unlike a transporter signed in at
        // start, this one stays on the login screen.
        assertTrue(AppHost.waitFor { OMUniverse.shared().currentUser?.isAuthenticated == false && AppHost.openDialog() == null })
        assertEquals(AuthLoginFragment::class.java, AppHost.currentFragment(activity)?.javaClass)
    }

    @Test
    fun unverifiedIdentityIsVerifiedWithTheSentCodeAndSignedIn() {
        val activity = AppHost.launch().get()
        // Typed as 111111111, this becomes 60111111111, the UNVERIFIED key that lastCode is read
        // by.
        AppHost.logIn(activity, "111111111", "unverified123")
        assertTrue(AppHost.waitForScreen(activity, IdentityVerificationFragment::class.java))
        // Opening the verification screen sends a first code.
        assertTrue(AppHost.waitFor { Gateway.lastCode(UNVERIFIED) != null })
        val firstCode = Gateway.lastCode(UNVERIFIED)
        AppHost.view<View>(activity, R.id.verifyButton).performClick()
        // Checked right after the click without waiting, so the empty-field message appears
        // synchronously.
        assertTrue(AppHost.hasText(activity, "Verification Code is required."))

        AppHost.view<View>(activity, R.id.requestCodeButton).performClick()
        // A changed lastCode proves that a new code was sent; the test also waits for any dialog
        // to close before typing.
        assertTrue(AppHost.waitFor { Gateway.lastCode(UNVERIFIED) != firstCode && AppHost.openDialog() == null })
        AppHost.type(AppHost.view(activity, R.id.identityVerificationForm), Gateway.lastCode(UNVERIFIED))
        AppHost.view<View>(activity, R.id.verifyButton).performClick()
        assertTrue(AppHost.waitForScreen(activity, TpgDispatchOrderListMenuFragment::class.java))
        // The gateway's record of this identity now has verifiedAt.
        assertTrue(Gateway.`object`("b313fc7e-8db9-492c-903c-2ac9316774fe").has("verifiedAt"))
    }

    @Test
    fun forgotPasswordRequestsAResetCodeForThePhone() {
        val activity = AppHost.launch().get()
        openForgotPassword(activity)
        AppHost.view<View>(activity, R.id.resetPasswordButton).performClick()
        assertTrue(AppHost.hasText(activity, "Please enter your phone."))
        // An empty phone is refused before any reset code is requested.
        assertNull(Gateway.lastCode(DRIVER))

        requestReset(activity)
        // requestReset types +60123456789, and the message shows the digits only.
        assertTrue(AppHost.hasText(activity, "Reset code has been sent to 60123456789."))
        assertNotNull(Gateway.lastCode(DRIVER))
    }

    @Test
    fun resetCodeSetsTheNewPassword() {
        val activity = AppHost.launch().get()
        openForgotPassword(activity)
        requestReset(activity)
        resetPassword(activity, DRIVER, "fresh-pass")
        assertTrue(AppHost.waitFor { AppHost.hasText(activity, "Password Updated") })
        clickDialogButton("OK")
        assertTrue(AppHost.waitForScreen(activity, AuthLoginFragment::class.java))

        // The old password is now refused.
        AppHost.submitLogin(activity, SignInTest.DRIVER_PHONE, SignInTest.DRIVER_PASSWORD)
        assertTrue(AppHost.waitFor { AppHost.hasText(activity, "Your phone number or password is incorrect.") })
        // The error dialog has to be dismissed, and gone, before the form is submitted again.
        AppHost.openDialog()!!.findViewById<View>(R.id.dismissButton).performClick()
        assertTrue(AppHost.waitFor { AppHost.openDialog() == null })
        AppHost.submitLogin(activity, SignInTest.DRIVER_PHONE, "fresh-pass")
        assertTrue(AppHost.waitForScreen(activity, TpgDispatchOrderListMenuFragment::class.java))
    }

    companion object {
        /**
         * TRANSPORTER_PHONE is what a person types after the dial code; the other two are full
         * digit identifiers, as the gateway keys its codes.
         */
        const val TRANSPORTER_PHONE = "129876543"
        const val UNVERIFIED = "60111111111"
        const val DRIVER = "60123456789"

        /** Taps the open dialog's button titled [title]. */
        fun clickDialogButton(title: String) {
            // Depth-first search through the dialog's view tree; the first shown Button in child
            // order whose text matches title, ignoring case, wins, so "Log Out" also finds "LOG
            // OUT".
            fun find(view: View): Button? = when {
                view is Button && view.isShown && view.text.toString().equals(title, ignoreCase = true) -> view
                view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
                else -> null
            }
            // Throws, and so fails the test, if no dialog is open or no matching button is found.
            find(AppHost.openDialog()!!.window!!.decorView)!!.performClick()
        }

        fun openForgotPassword(activity: DriverActivity) {
            // Starts from the sign-in menu, as a fresh launch shows it.
            assertTrue(AppHost.waitForScreen(activity, AuthMenuFragment::class.java))
            AppHost.view<View>(activity, R.id.loginButton).performClick()
            assertTrue(AppHost.waitForScreen(activity, AuthLoginFragment::class.java))
            AppHost.view<View>(activity, R.id.forgotPasswordButton).performClick()
            assertTrue(AppHost.waitForScreen(activity, IdentityRequestResetFragment::class.java))
        }

        /** Asks for a reset code for [phone] (dial code included), up to the reset password screen. */
        fun requestReset(activity: DriverActivity, phone: String = "+$DRIVER") {
            // The default includes the plus sign; the asserts expect messages and codes under the
            // digits only.
            AppHost.type(AppHost.view(activity, R.id.forgotPasswordForm), phone)
            AppHost.view<View>(activity, R.id.resetPasswordButton).performClick()
            assertTrue(AppHost.waitForScreen(activity, IdentityResetPasswordFragment::class.java))
            // Waits until no dialog is open, so the next step acts on the reset screen itself.
            assertTrue(AppHost.waitFor { AppHost.openDialog() == null })
        }

        /** Types the reset code sent to [identifier] and [password] into the reset password screen, then taps Reset. */
        fun resetPassword(activity: DriverActivity, identifier: String, password: String) {
            val form = AppHost.view<View>(activity, R.id.resetPasswordForm)
            // Fills the code field with the newest code the gateway sent to identifier; both
            // fields are looked up inside the reset form.
            AppHost.type(form.findViewById(R.id.resetCodeForm), Gateway.lastCode(identifier))
            AppHost.type(form.findViewById(R.id.newPasswordForm), password)
            AppHost.view<View>(activity, R.id.resetPasswordButton).performClick()
        }
    }
}
