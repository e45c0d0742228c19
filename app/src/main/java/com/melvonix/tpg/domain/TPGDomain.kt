/*
 * Small extension helpers that format dates, shift them by calendar offsets, check and strip phone
 * numbers, hide phone-like digit runs, show cent amounts as prices, describe times relative to
 * now, and turn known errors into user-facing text. They do not share state and each builds its
 * own formatter or Calendar per call. relative calls formatted when a time is too far off to
 * describe briefly, and tpgLocalizedMessage falls back to the exception's own message.
 */
package com.melvonix.tpg.domain

import com.melvonix.firmament.apiclient.SessionBlacklistedError
import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.domain.startOfDay
import com.melvonix.firmament.universe.OMUniverseError
import com.melvonix.tpg.domain.communications.TpgComment
import com.melvonix.tpg.domain.logistics.TpgQuotationRequest
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.ceil

/**
 * Locale.US keeps month names in English whatever the device locale is.
 */
fun Date.formatted(format: String = "d MMM yyyy"): String {
    return SimpleDateFormat(format, Locale.US).format(this)
}

/**
 * Starts from whatever startOfDay() returns and only moves the day of the month to 1, so the time
 * of day comes from startOfDay.
 */
fun Date.startOfMonth(): Date {
    return Calendar.getInstance().run {
        time = startOfDay()
        set(Calendar.DAY_OF_MONTH, 1)
        time
    }
}

/**
 * Calendar is lenient by default, so a day beyond the year's end rolls into the next year. Days
 * apply before months, and add clamps the day of the month, so a 31st plus one month ends on the
 * last day of a shorter month.
 */
fun Date.byOffsetting(days: Int = 0, months: Int = 0, years: Int = 0, minutes: Int = 0, seconds: Int = 0): Date {
    return Calendar.getInstance().run {
        time = this@byOffsetting
        set(Calendar.DAY_OF_YEAR, get(Calendar.DAY_OF_YEAR) + days)
        add(Calendar.MONTH, months)
        set(Calendar.YEAR, get(Calendar.YEAR) + years)
        set(Calendar.MINUTE, get(Calendar.MINUTE) + minutes)
        set(Calendar.SECOND, get(Calendar.SECOND) + seconds)
        time
    }
}

/**
 * Null or blank gives false, and more than one non-digit character gives false. Otherwise at least
 * 7 characters must remain once '+' is removed: "+60123456789" has one non-digit and 11 left, so
 * it passes, while "012-345 6789" has two non-digits and fails.
 */
fun String?.isValidPhone() : Boolean {
    return this?.takeIf { it.isNotBlank() }?.let {
        val regex = "\\D".toRegex()
        return when {
            regex.findAll(it).count() > 1 -> false
            Regex("\\+").replace(it, "").length >= 7 -> true
            else -> false
        }
    } ?: false
}

/**
 * Null stays null and every non-digit character is dropped.
 */
val String?.digitsOnly : String?
    get() = this?.let { str ->
        Regex("\\D").replace(str, "")
    }

// Masks digit runs that look like phone numbers
val String.redactingSensitiveInfo : String
    get() = Regex("6?[oO0-9]{2,}\\s*[oO0-9]-*\\s*\\d{3,}\\s?-?\\d*").replace(this, "**********")

/**
 * Takes an amount in cents. Negative amounts print without a sign, and grouping is off, so 12345
 * with "RM" gives "RM123.45". The decimal separator follows the device's default locale.
 */
fun Int?.priceDisplay(currency: String?): String {
    if (this == null) {
        return "-"
    }

    val formatter = NumberFormat.getInstance()
    formatter.isGroupingUsed = false
    formatter.minimumFractionDigits = 2
    formatter.maximumFractionDigits = 2

    return if (this < 0) {
        "${currency ?: ""}" + formatter.format(this * -1 / 100.0)
    } else {
        "${currency ?: ""}" + formatter.format(this / 100.0)
    }
}

/**
 * For a quotation request it counts time until the date: 5400 s gives ceil(1.5) = "2 hours", and
 * anything under an hour, past times included, gives "< 1 hour". For a comment it counts time
 * since, and %.0f rounds half up, so 150 s gives "3m ago". Null or other types give null.
 */
fun Date?.relative(fallbackFormat: String, objectType: DomainObject): String? {
    this?.let { date ->
        val now = Date()

        if (objectType is TpgQuotationRequest) {
            return ((date.time - now.time) / 1000).let { seconds ->
                when {
                    seconds < 3600 -> "< 1 hour"
                    seconds < 86400 -> String.format("%.0f hours", ceil(seconds / 3600.0))
                    else -> date.formatted(fallbackFormat)
                }
            }
        }

        if (objectType is TpgComment) {
            return ((now.time - date.time) / 1000).let { seconds ->
                when {
                    seconds < 60 -> "< 1m ago"
                    seconds < 3600 -> String.format("%.0fm ago", seconds / 60.0)
                    seconds < 86400 -> String.format("%.0fh ago", seconds / 3600.0)
                    else -> date.formatted(fallbackFormat)
                }
            }
        }
    }

    return null
}

/**
 * Gives fixed text for three auth or session errors. Any other exception returns localizedMessage,
 * which may be null.
 */
val Exception.tpgLocalizedMessage : String?
    get() = when (this) {
        is OMUniverseError.AuthInvalidIdentifierOrChallenge -> "Invalid credentials. Please try again."
        is OMUniverseError.AuthAccountSuspended -> "Your account has been suspended. Please refer to support@logistics.example."
        is SessionBlacklistedError -> "Your session is no longer valid. Please login again."
        else -> localizedMessage
    }
