/*
 * Combines two nested PasswordForm views into one form whose model is a Change from the current
 * password to the new one. configure splits an incoming model across the two children, model()
 * puts it back together only after isValid passes, and errors keyed on from or to go to the
 * matching child.
 */
package com.melvonix.tpg.common.android.view.auth

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.form.FormError
import com.melvonix.tpg.common.android.view.form.FormProtocol
import com.melvonix.tpg.common.android.view.form.value

open class UpdatePasswordForm(context: Context, attrs: AttributeSet): FrameLayout(context, attrs), FormProtocol<FormProtocol.Change<String>> {

    init {
        setup()
    }

    private fun setup() {
        View.inflate(context, R.layout.form_update_password, this)
    }

    override fun configure(model: FormProtocol.Change<String>?) = run {
        val currentPasswordForm = findViewById<PasswordForm>(R.id.currentPasswordForm)
        currentPasswordForm.configure(model?.from)
        val newPasswordForm = findViewById<PasswordForm>(R.id.newPasswordForm)
        newPasswordForm.configure(model?.to)
    }

    override fun model(): FormProtocol.Change<String>? {
        // model() returns null whenever validation fails, so a caller gets both passwords or
        // nothing; validation may also show errors while it runs.
        if (!isValid()) return null

        val currentPasswordForm = findViewById<PasswordForm>(R.id.currentPasswordForm)
        val currentPassword = currentPasswordForm.model() ?: return null
        val newPasswordForm = findViewById<PasswordForm>(R.id.newPasswordForm)
        val newPassword = newPasswordForm.model() ?: return null

        return FormProtocol.Change(currentPassword, newPassword)
    }

    override fun isValid(): Boolean = run {
        val newPasswordForm = findViewById<PasswordForm>(R.id.newPasswordForm)
        val newPassword = newPasswordForm.model()

        // A missing new password counts as length 0, so both "abc" (3) and null fail here. An
        // error then shows under the new password field, and the current password form is never
        // validated.
        if (newPassword?.length ?: 0 < 6) {
            this.displayErrors(arrayOf((FormError(FormProtocol.Change<String>::to, Exception("Minimum 6 characters.")))))
            return false
        }

        val currentPasswordForm = findViewById<PasswordForm>(R.id.currentPasswordForm)
        val isCurrentPasswordValid = currentPasswordForm.isValid()

        // The new password form is only checked once the current one passes
        return isCurrentPasswordValid && newPasswordForm.isValid()
    }

    override fun displayErrors(errors: Array<FormError<FormProtocol.Change<String>>>) {
        errors.forEach {
            when (it.property) {
                FormProtocol.Change<String>::from -> {
                    val currentPasswordForm = findViewById<PasswordForm>(R.id.currentPasswordForm)
                    // Child forms take a String model, so the error is re-keyed to String::value
                    // before it is passed down. Properties other than from and to match no branch
                    // and are dropped.
                    currentPasswordForm.displayErrors(arrayOf(FormError(String::value, it.error)))
                }
                FormProtocol.Change<String>::to -> {
                    val newPasswordForm = findViewById<PasswordForm>(R.id.newPasswordForm)
                    newPasswordForm.displayErrors(arrayOf(FormError(String::value, it.error)))
                }
            }
        }
    }

}
