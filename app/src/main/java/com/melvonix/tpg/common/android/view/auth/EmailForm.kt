/*
 * An email text field. It accepts an empty value when the field is optional, and otherwise shows
 * an error unless the text passes isEmail.
 */
package com.melvonix.tpg.common.android.view.auth

import android.content.Context
import android.util.AttributeSet
import com.melvonix.tpg.common.android.view.form.FormError
import com.melvonix.tpg.common.android.view.form.StringForm
import com.melvonix.tpg.common.android.view.form.value

class EmailForm(context: Context, attrs: AttributeSet) : StringForm(context, attrs) {

    override fun isValid(): Boolean {
        if (!isRequired && model().isNullOrBlank()) return true
        if (!model().isEmail()) {
            val error = Exception("Invalid email address.")
            // The error is keyed to String::value, the same key ForgotPasswordForm uses when it
            // forwards errors to its string field.
            displayErrors(arrayOf(FormError(String::value, error)))
            return false
        }
        return true
    }

}
