/*
 * Drives sign-up end to end against the gateway. A RegisterForm in phone mode is filled in and its
 * model's identities are signed up, after which login with the new identity is refused until it is
 * verified. The verification code is read back from the gateway and the identity verifies. The
 * current user then ends up authenticated with a single identifier. Each asynchronous call is
 * wrapped in AppHost.await, which returns the value its callback hands to done, so the steps run
 * strictly one after another.
 */
package com.melvonix.tpg.common.android.view.auth

import androidx.appcompat.app.AppCompatActivity
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.identity.command.requestVerificationCode
import com.melvonix.firmament.identity.command.verify
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.firmament.universe.OMUniverseError
import com.melvonix.tpg.common.android.Caller
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.driver.android.AppHost
import com.melvonix.tpg.driver.android.DriverAppTest
import com.melvonix.tpg.gateway.Gateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Sign-up: RegisterForm (phone mode) and OMUniverse.signUp, then the new account is asked to verify and signs in. */
@RunWith(RobolectricTestRunner::class)
class SignUpTest : DriverAppTest() {

    @Test
    fun newAccountSignsUpIsAskedToVerifyAndSignsIn() {
        Caller.start()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val form = RegisterForm(activity, Robolectric.buildAttributeSet().build())
        activity.setContentView(form)
        val userpass = form.findViewById<UserpassIdentityForm>(R.id.userpassIdentityForm)
        userpass.identifierType = UserpassIdentityForm.IdentifierType.PHONE
        // Only the local digits are typed, yet the identifier checked later is the same digits
        // with a leading 60, so the phone form is expected to add that prefix.
        AppHost.type(userpass.findViewById(R.id.identifierPhoneForm), "135557777")
        userpass.findViewById<PasswordForm>(R.id.passwordForm).editText.setText("newpass123")

        // A null result means signUp succeeded; the form's model must be non-null here or the !!
        // throws.
        assertNull(AppHost.await<Exception?> { done -> OMUniverse.shared().signUp(form.model()!!.identities, done) })
        val login = Identity(OMUniverse.shared().currentUser!!.user, Identity.IdentityType.USERPASS, "60135557777", "newpass123")
        // Logging in right after sign-up must fail with AuthUnverifiedIdentity, which shows the
        // new identity still needs its code.
        assertTrue(AppHost.await<Exception?> { done -> OMUniverse.shared().login(login, done) } is OMUniverseError.AuthUnverifiedIdentity)

        // The identity built above is touched into the shared universe before the verification
        // commands run on it.
        OMUniverse.shared().touch(login)
        assertNull(AppHost.await<Exception?> { done -> login.requestVerificationCode { _, _, error -> done(error) } })
        login.verificationCode = Gateway.lastCode("60135557777")
        assertNull(AppHost.await<Exception?> { done -> login.verify { _, _, error -> done(error) } })
        assertTrue(OMUniverse.shared().currentUser!!.isAuthenticated)
        // distinct().single() fails if the user's identities carry no identifier, or more than one
        // different identifier.
        assertEquals("60135557777", OMUniverse.shared().currentUser!!.user.identities!!.mapNotNull { it.actualObject?.identifier }.distinct().single())
    }
}
