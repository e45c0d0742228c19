/*
 * Collects a reset code and a new password for an Identity passed to configure, prefilling both
 * nested forms from that Identity's resetCode and challenge. model() checks both nested forms,
 * then writes the code and password into the kept Identity in place and returns it, or null when
 * configure never supplied one. displayErrors sends resetCode errors to the code field and
 * challenge errors to the password field and drops all others.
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

class ResetPasswordForm(context: Context, attrs: AttributeSet):
    FrameLayout(context, attrs),
    FormProtocol<Identity>
{

    private var identity: Identity? = null

    init {
        inflate(context, R.layout.form_reset_password, this)
    }
    override fun configure(model: Identity?) {
        this.identity = model

        val descriptionTextView = findViewById<TextView>(R.id.descriptionTextView)
        descriptionTextView.text = "Reset code has been sent to ${model?.identifier}. Please enter it below."

        val resetCodeForm = findViewById<StringForm>(R.id.resetCodeForm)
        resetCodeForm.configure(model?.resetCode)

        val newPasswordForm = findViewById<PasswordForm>(R.id.newPasswordForm)
        newPasswordForm.configure(model?.challenge)
    }

    override fun model(): Identity? {
        // Validity is checked before reading, so a password under six characters yields null
        // rather than a partial update.
        if (!findViewById<StringForm>(R.id.resetCodeForm).isValid()) return null
        if (!findViewById<PasswordForm>(R.id.newPasswordForm).isValid()) return null
        val resetCode = findViewById<StringForm>(R.id.resetCodeForm).model()?: return null
        val password = findViewById<PasswordForm>(R.id.newPasswordForm).model()?: return null

        val identity = this.identity
        if (identity != null) {
            identity.resetCode = resetCode
            identity.challenge = password

        }
        return identity
    }

    override fun isValid(): Boolean {
        // The && stops at the first failure, so the password is not checked when the code is
        // invalid.
        return findViewById<StringForm>(R.id.resetCodeForm).isValid() &&
                findViewById<PasswordForm>(R.id.newPasswordForm).isValid()
    }

    override fun displayErrors(errors: Array<FormError<Identity>>) {
        errors.forEach {
            val property = it.property
            if (property == Identity::resetCode) {
                // Each error is rewrapped against String::value because the nested forms model a
                // plain String.
                findViewById<StringForm>(R.id.resetCodeForm).displayErrors(arrayOf(FormError(String::value, it.error)))
            } else if (property == Identity::challenge) {
                findViewById<PasswordForm>(R.id.newPasswordForm).displayErrors(arrayOf(FormError(String::value, it.error)))
            }
        }
    }
}
