/*
 * Adds a value property that returns the Date itself.
 */
package com.melvonix.tpg.common.android.view.form

import java.util.Date

val Date.value: Date
    get() = this
