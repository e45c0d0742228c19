package com.melvonix.tpg.common.android.view.auth

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.shownTexts
import com.melvonix.tpg.common.android.showLayout
import com.melvonix.tpg.common.android.view.form.PhoneForm
import com.melvonix.tpg.driver.android.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The login screen's checks: UserpassIdentityForm in phone mode with its PhoneForm and
 * PasswordForm, from the real login layout; each message must be on a view the user sees.
 */
@RunWith(RobolectricTestRunner::class)
class SignInFormsTest {
    private lateinit var form: UserpassIdentityForm

    @Before fun loginScreen() {
        AppHost.malaysianSim()
        val activity = showLayout(com.melvonix.tpg.driver.android.R.layout.fragment_auth_login)
        form = activity.findViewById(R.id.userpassIdentityForm)
        // As AuthLoginFragment sets it.
        form.identifierType = UserpassIdentityForm.IdentifierType.PHONE
    }

    /** Types as the user does, then checks as the login button does; returns what the form shows. */
    private fun check(phone: String, password: String): List<String> {
        form.findViewById<View>(R.id.identifierPhoneForm).findViewById<TextView>(R.id.editText).text = phone
        form.findViewById<PasswordForm>(R.id.passwordForm).editText.setText(password)
        assertFalse(form.isValid())
        return shownTexts(form).filter { it.contains("required") || it.contains("valid") }
    }

    @Test
    fun emptyPhoneAndPasswordAreRequired() {
        assertEquals(listOf("Phone Number is required.", "Password is required."), check("", ""))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun phoneFormShowsTheFlagOfTheNumbersCountry() {
        val phone = form.findViewById<PhoneForm>(R.id.identifierPhoneForm)
        val flag = { (phone.findViewById<ImageView>(R.id.flagImageView).drawable as BitmapDrawable).bitmap.getPixel(0, 0) }
        val malaysia = flag()
        phone.configure("+6591234567")
        assertNotEquals(malaysia, flag())
    }

    @Test
    fun invalidPhoneIsNamedInvalid() {
        val invalid = listOf("Please enter a valid phone number (e.g. +60123456789)")
        // Too few digits with the dial code (the domain's rule), then no phone number at all
        // (PhoneForm's own rule); typing clears the earlier message.
        assertEquals(invalid, check("1234", "driver123"))
        assertEquals(invalid, check("12", "driver123"))
    }
}
