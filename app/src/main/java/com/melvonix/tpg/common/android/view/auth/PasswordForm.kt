/*
 * Password input that accepts at least six characters and clears its error as soon as the text
 * changes.
 */
package com.melvonix.tpg.common.android.view.auth

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.form.StringForm

class PasswordForm(context: Context, attrs: AttributeSet): StringForm(context, attrs) {
    override val layoutResource: Int get() = R.layout.form_password

    override fun isValid(): Boolean {
        val password = super.model()
        // A null value counts as length 0, so an unset field fails.
        return (password?.length?:0) >= 6
    }

    override fun afterTextChanged(s: Editable?) {
        this.textInputLayout.isErrorEnabled = false
        this.textInputLayout.error = null
    }

}
