/*
 * Phone input helpers: strip non-digits, or accept digit-only strings.
 */
package com.melvonix.tpg.common.android.view.form

internal fun getDigitsOnly(input: String?) = input?.replace("\\D".toRegex(), "") ?: ""

/**
 * matches needs the whole string to fit, so "123456" passes but "12345" and "+123456" fail.
 */
internal fun isPhone(input: String?) = input?.matches("^\\d{6,}".toRegex()) == true
