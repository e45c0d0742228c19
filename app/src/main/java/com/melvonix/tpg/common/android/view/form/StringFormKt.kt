/*
 * Extension property that yields the string itself; the identity value getters use it.
 */
package com.melvonix.tpg.common.android.view.form

val String.value: String get() = this
