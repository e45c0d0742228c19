package com.melvonix.tpg.common.android.view.tpgquotationrequest

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.TextAppearanceSpan
import android.view.View
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.AppTheme
import com.melvonix.tpg.common.android.view.appColor

/**
 * The timer line: the title (e.g. "Closing in ") in Subhead and secondary colour, then the value
 * (a countdown or a date) in Callout and accent colour.
 */
internal fun attributedTimerText(view: View, title: String, value: String): CharSequence =
    SpannableString(title + value).apply {
        setSpan(TextAppearanceSpan(view.context, R.style.Subhead), 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        setSpan(ForegroundColorSpan(view.appColor(AppTheme.Color.SECONDARY)), 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        setSpan(TextAppearanceSpan(view.context, R.style.Callout), title.length, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        setSpan(ForegroundColorSpan(view.appColor(AppTheme.Color.ACCENT)), title.length, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
