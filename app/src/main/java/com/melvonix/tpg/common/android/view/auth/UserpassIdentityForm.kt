/*
 * A compound form view that collects a username and password identity, with the identifier typed
 * either as an email or as a phone number. The constructor inflates a layout and finds three child
 * forms by resource name. identifierType decides which identifier field is shown and which one
 * configure, model and isValid read. model() runs isValid() first, and isValid() sends its errors
 * through displayErrors to the matching child form; only then does model() build an Identity for
 * the current user.
 */
package com.melvonix.tpg.common.android.view.auth

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.form.FormError
import com.melvonix.tpg.common.android.view.form.FormProtocol
import com.melvonix.tpg.common.android.view.form.PhoneForm
import com.melvonix.tpg.common.android.view.form.StringForm
import com.melvonix.tpg.common.android.view.form.value
import com.melvonix.tpg.domain.digitsOnly
import com.melvonix.tpg.domain.isValidPhone
import java.util.Locale

open class UserpassIdentityForm : FrameLayout, FormProtocol<Identity> {
    /**
     * These child forms stay null if the layout lacks them, and every use is null-safe, so a
     * missing field is simply skipped.
     */
    private var identifierForm: StringForm? = null
    private var passwordForm: PasswordForm? = null
    private var identifierPhoneForm: PhoneForm? = null

    enum class IdentifierType {
        EMAIL, PHONE
    }

    var identifierType: IdentifierType = IdentifierType.EMAIL
        set(value) {
            // The early return means the initial EMAIL value never touches visibility, so the
            // layout's own visibility applies until the type first changes.
            if (field == value) return
            field = value

            when(value) {
                IdentifierType.EMAIL -> {
                    identifierForm?.visibility = View.VISIBLE
                    identifierPhoneForm?.visibility = View.GONE
                }
                IdentifierType.PHONE -> {
                    // The helper text is set on the email field even as that field is hidden.
                    identifierForm?.helperText = "Example: +60123456789"
                    identifierPhoneForm?.visibility = View.VISIBLE
                    identifierForm?.visibility = View.GONE
                }
            }
        }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val a = context.theme.obtainStyledAttributes(attrs,
            R.styleable.Firmament,
            0,
            0
        )
        try {
            // The styled attribute can swap in another layout; a resolved id of 0 inflates
            // nothing, and the child forms then stay null.
            val layoutId: Int = a.getResourceId(R.styleable.Firmament_viewLayout, R.layout.form_userpass_identity)
            if (layoutId != 0) {
                inflate(context, layoutId, this)
            }
        } finally {
            a.recycle()
        }

        // Views are looked up by id name in the app package, so a custom layout only needs views
        // with these id names.
        identifierForm = findViewById(context.resources.getIdentifier("identifierForm", "id", context.packageName))
        passwordForm = findViewById(context.resources.getIdentifier("passwordForm", "id", context.packageName))
        identifierPhoneForm = findViewById(context.resources.getIdentifier("identifierPhoneForm", "id", context.packageName))
    }

    /**
     * Only the field for the current type is filled, so set identifierType before calling
     * configure; the password is always reset.
     */
    override fun configure(model: Identity?) {
        when(identifierType) {
            IdentifierType.EMAIL -> identifierForm?.configure(model?.identifier)
            IdentifierType.PHONE -> identifierPhoneForm?.let {
                it.configure(model?.identifier ?: "")
            }
        }

        passwordForm?.configure(null)
    }

    /**
     * Returns null for invalid input, when there is no current user, for a blank identifier or for
     * an empty password.
     */
    override fun model(): Identity? {
        if (!isValid()) {
            return null
        }

        val user =  OMUniverse.shared().currentUser?.user ?: return null


        val identifierTmp = when(identifierType) {
            IdentifierType.EMAIL -> identifierForm?.model()?.let { email ->
                if (email.isBlank()) {
                    return null
                }
                email.lowercase(Locale.ROOT).trim()
            }
            IdentifierType.PHONE -> identifierPhoneForm?.model()?.let { phone ->
                if (phone.isBlank()) {
                    return null
                }
                phone.trim()
            }
        } ?: return null

        // Plain let, not ?.let, so a null password still reaches the empty check and returns null.
        val passwordTmp = passwordForm?.model().let { password ->
            if (password.isNullOrEmpty()) {
                return null
            }

            password
        }

        // Phone identifiers are submitted as digits only
        var identifier = identifierTmp
        if (identifierType == IdentifierType.PHONE) {
            // If digitsOnly gives null, the identifier becomes an empty string, and nothing here
            // rejects it.
            identifier = identifier.digitsOnly ?: ""
        }

        return Identity(
            user,
            Identity.IdentityType.USERPASS,
            identifier ?: return null,
            passwordTmp ?: return null
        )
    }

    /**
     * Displays errors as a side effect, so each call, including the one inside model(), updates
     * the child forms.
     */
    override fun isValid(): Boolean {

        var identifier = when(identifierType) {
            IdentifierType.EMAIL -> identifierForm?.model()
            IdentifierType.PHONE -> identifierPhoneForm?.model()
        }

        val password = passwordForm?.model()

        // Identifier and password errors are collected together, so both fields can show errors at
        // once.
        val errors = arrayListOf<FormError<Identity>>()

        // Email format is checked only for a non-blank identifier, so an empty field reports
        // "required" rather than an invalid address. PhoneForm gives no model for text its own
        // rule rejects, so in phone mode "required" goes by the typed text.
        if ((if (identifierType == IdentifierType.PHONE) identifierPhoneForm?.findViewById<TextView>(R.id.editText)?.text?.toString() else identifier).isNullOrBlank()) {
            // The label comes from the phone form's hint text view, or else from the email field's
            // hint.
            errors += FormError(Identity::identifier, Exception("${if (identifierType == IdentifierType.PHONE) identifierPhoneForm?.findViewById<TextView>(R.id.hintTextView)?.text else identifierForm?.hint} is required."))
        } else if (identifierType == IdentifierType.EMAIL && !identifier.isEmail()) {
            errors += FormError(Identity::identifier, Exception("Please enter a valid email address."))
        }

        if (password.isNullOrBlank()) {
            errors += FormError(Identity::challenge, Exception("Password is required."))
        }

        // Any required-field error returns here, before the phone format check.
        if (errors.isNotEmpty()) {
            displayErrors(errors.toTypedArray())
            return false
        }

        // Reaching here means no errors were collected, so the field is not blank. Phone
        // format is checked only after the required checks pass, so this error is shown on its
        // own.
        if (identifierType == IdentifierType.PHONE && !identifier.isValidPhone()) {
            displayErrors(
                arrayOf(
                    FormError(Identity::identifier, Exception("Please enter a valid phone number (e.g. +60123456789)"))
                )
            )
            return false
        }

        return true
    }

    /**
     * Each error is rewrapped against String::value for the child form that owns the field; errors
     * on other properties are ignored.
     */
    override fun displayErrors(errors: Array<FormError<Identity>>) {
        errors.forEach {
            when (it.property) {
                Identity::identifier -> {
                    (if (identifierType == IdentifierType.PHONE) identifierPhoneForm else identifierForm)?.displayErrors(arrayOf(FormError(String::value, it.error)))
                }
                Identity::challenge -> {
                    passwordForm?.displayErrors(arrayOf(FormError(String::value, it.error)))
                }
                else -> {}
            }
        }
    }
}
