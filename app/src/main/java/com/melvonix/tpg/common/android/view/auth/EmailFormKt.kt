/*
 * Tells whether a nullable string looks like an email address: at least five characters and a
 * whole-string match against the pattern.
 */
@file:JvmName("EmailFormKt")

package com.melvonix.tpg.common.android.view.auth

fun String?.isEmail(): Boolean {
    if (this == null) return false
    if (this.length < 5) return false
    if (this.isEmpty()) return false
    val regex = Regex("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}")
    return this.matches(regex)
}
