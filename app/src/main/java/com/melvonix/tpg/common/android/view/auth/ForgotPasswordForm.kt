/*
 * A password-reset form that asks for a login email or phone number. At construction it inflates
 * its layout and wraps the child string form inside it. It builds an Identity from the signed-in
 * user and the entered identifier. isValid checks for emptiness, then email or phone format, then
 * the child's own rules. Errors for Identity::identifier are rekeyed and passed to the child.
 * Changing identifierType swaps the instruction text and clears the field.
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
import com.melvonix.tpg.common.android.view.form.value
import com.melvonix.tpg.domain.digitsOnly
import com.melvonix.tpg.domain.isValidPhone

open class ForgotPasswordForm(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), FormProtocol<Identity> {

    enum class IdentifierType {
        EMAIL,
        PHONE
    }

    /**
     * The initial value is stored without running the setter, so identifierForm is not touched
     * before init assigns it. Setting the same type again returns early and keeps what the user
     * typed.
     */
    var identifierType: IdentifierType = IdentifierType.EMAIL
        set(value) {
            if (field == value) return
            field = value
            when(value) {
                IdentifierType.EMAIL -> {
                    identifierForm.configure(null)
                    findViewById<TextView>(R.id.instructionsTextView).text = "Please enter your login email address. We will send you the reset code."
                }

                IdentifierType.PHONE -> {
                    identifierForm.configure(null)
                    findViewById<TextView>(R.id.instructionsTextView).text = "Please enter your login phone number. We will send you the reset code."
                }
            }
        }

    /**
     * Assigned in init after inflation; the cast throws if the inflated layout has no form view
     * with this id.
     */
    var identifierForm: FormProtocol<String>

    init {
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0)
        try {
            // Falls back to form_forgot_password when the attribute is unset; a resource of 0
            // skips inflation.
            val layout = attributes.getResourceId(R.styleable.Firmament_viewLayout, R.layout.form_forgot_password)
            if (layout != 0) { FrameLayout.inflate(context, layout, this) }
        } finally {
            // Recycled in finally so the TypedArray is released even if inflation throws.
            attributes.recycle()
        }

        identifierForm = findViewById<View>(R.id.identifierForm) as FormProtocol<String>
    }

    override fun configure(model: Identity?) {
        identifierForm.configure(model?.identifier)
    }

    override fun model(): Identity? {
        // Returns null when no user is signed in or the identifier is blank; callers get no
        // partial Identity.
        val user = OMUniverse.shared().currentUser?.user ?: return null
        val identifier = identifierForm.model()?.takeUnless { it.isBlank() } ?: return null
        return Identity(user, Identity.IdentityType.USERPASS, if (identifierType == IdentifierType.PHONE) identifier.lowercase().digitsOnly.orEmpty() else identifier.lowercase())
    }

    override fun isValid(): Boolean {
        val identifier = identifierForm.model()
        if (identifier.isNullOrBlank()) {
            // Uses the enum name lowercased, giving "email" or "phone".
            val error = Exception("Please enter your ${identifierType.name.toLowerCase()}.")
            displayErrors(arrayOf(FormError(Identity::identifier, error)))
            return false
        }
        if (identifierType == IdentifierType.EMAIL) {
            if (!identifier.isEmail()) {
                val error = Exception("Invalid email address.")
                displayErrors(arrayOf(FormError(Identity::identifier, error)))
                return false
            }
        } else {
            // The identifier is already known to be non-blank here, so the return true fallback is
            // not reached in practice.
            if (!(identifierForm.model() ?: return true).isValidPhone()) {
                val error = Exception("Please enter a valid phone number (e.g. +60123456789)")
                displayErrors(arrayOf(FormError(Identity::identifier, error)))
                return false
            }
        }
        // The child form's own validation runs only after the format checks pass.
        if (!identifierForm.isValid()) return false
        return true
    }

    override fun displayErrors(errors: Array<FormError<Identity>>) {
        errors.forEach {
            // Only identifier errors are forwarded; errors for any other property are dropped.
            if (it.property == Identity::identifier) {
                identifierForm.displayErrors(arrayOf(FormError(String::value, it.error)))
            }
        }
    }

}
