/*
 * Identity mapping that returns its input unchanged through the String.value extension.
 */
package com.melvonix.tpg.common.android.view.form

internal object PhoneFormValueGetterA : Function1<String, String> {
    override fun invoke(input: String): String {
        return input.value
    }
}
