/*
 * Shows where a verification code was sent and collects that code for an Identity passed to
 * configure. configure must run first: it keeps the Identity that model() later fills in, and
 * until then isValid() fails. model() checks validity, reads the code from the nested StringForm,
 * writes it into the kept Identity in place and returns that same object. Only errors for the
 * verificationCode property reach the screen, through the nested form.
 */
package com.melvonix.tpg.common.android.view.auth

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.melvonix.firmament.identity.Identity
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.form.FormError
import com.melvonix.tpg.common.android.view.form.FormProtocol
import com.melvonix.tpg.common.android.view.form.StringForm
import com.melvonix.tpg.common.android.view.form.value

open class IdentityVerificationForm(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), FormProtocol<Identity> {

    /**
     * Set only by configure; model() changes and returns this instance rather than a copy.
     */
    private var identity: Identity? = null

    init {
        this.setup()
    }

    private fun setup() {
        inflate(context, R.layout.form_identity_verification, this)
    }

    override fun configure(model: Identity?) {
        identity = model

        val descriptionTextView = findViewById<TextView>(R.id.descriptionTextView)
        // PHONE identifiers get a leading plus sign; other identity types show the identifier as
        // it is.
        descriptionTextView.text = "Verification code has been sent to ${if (model?.identityType == Identity.IdentityType.PHONE) "+" else ""}${model?.identifier}. Please enter it below."

        val verificationCodeForm = findViewById<StringForm>(R.id.verificationCodeForm)
        verificationCodeForm.configure(model?.verificationCode)
    }

    override fun model(): Identity? {
        if (!this.isValid()) {
            return null
        }

        val verificationCodeForm = findViewById<StringForm>(R.id.verificationCodeForm)
        // An empty string counts as no code, matching the check in isValid().
        val verificationCode = verificationCodeForm.model()?.takeIf { it.isNotEmpty() } ?: return null

        identity?.verificationCode = verificationCode

        return identity
    }

    override fun isValid(): Boolean {
        val verificationCodeForm = findViewById<StringForm>(R.id.verificationCodeForm)
        val verificationCode = verificationCodeForm.model()?.takeIf { it.isNotEmpty() }
        // Checks run in order, so a missing identity is reported before a missing code; each
        // failure passes its error to displayErrors.
        return when {
            this.identity == null -> {
                this.displayErrors(arrayOf(
                    FormError(Identity::identifier, Exception("Identifier is required."))
                ))
                false
            }
            verificationCode == null -> {
                this.displayErrors(arrayOf(
                    FormError(Identity::verificationCode, Exception("Verification Code is required."))
                ))
                false
            }
            else -> true
        }
    }

    override fun displayErrors(errors: Array<FormError<Identity>>) {
        errors.forEach {
            if (it.property == Identity::verificationCode) {
                val verificationCodeForm = findViewById<StringForm>(R.id.verificationCodeForm)
                verificationCodeForm.displayErrors(arrayOf(FormError(String::value, it.error)))
            }
        }
    }
}
