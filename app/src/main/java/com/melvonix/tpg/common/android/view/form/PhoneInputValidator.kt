/*
 * Validator that delegates to isPhone: six or more digits and nothing else.
 */
package com.melvonix.tpg.common.android.view.form

internal object PhoneInputValidator : Function1<String, Boolean> {
    override fun invoke(input: String) = isPhone(input)
}
