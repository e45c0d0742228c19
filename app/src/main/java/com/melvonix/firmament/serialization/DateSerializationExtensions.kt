package com.melvonix.firmament.serialization

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Returns the [String] representation using [SimpleDateFormat] of a [Date] object with the format pattern "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" in the time zone "UTC"
 */
val Date.iso8601Format: String
    get() {
        // Locale.US keeps the digits fixed whatever the device locale. The literal 'Z' claims UTC,
        // so the zone must be set to UTC to match it.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return simpleDateFormat.format(this)
    }

/**
 * Unlike iso8601Format, the zone defaults to the device zone, so the same Date can format
 * differently on other devices.
 */
fun Date.formatted(
    format: String = "yyyy-MM-dd",
    locale: Locale = Locale.US,
    timeZone: TimeZone = TimeZone.getDefault()
): String {
    val simpleDateFormat = SimpleDateFormat(format, locale)
    simpleDateFormat.timeZone = timeZone
    return simpleDateFormat.format(this)
}

/**
 * Returns a [Date] object from a *nullable/mutable/optional* [String] receiver using [SimpleDateFormat] if
 * the [String] is in the format of **"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"** interpreted in the time zone **"UTC"**.
 *
 * This method will return `null` anytime the receiver is `null` or
 * [SimpleDateFormat] is unable to parse the date from the [String].
 */
val String?.dateFromIso8601FormatOrNull: Date?
    get() {
        // A null receiver becomes an empty string, which fails to parse, so null and malformed
        // input both give null.
        return try {
            (this ?: "").dateFromIso8601OrThrow
        } catch (exception: ParseException) {
            null
        }
    }

/**
 * Returns a [Date] object from a [String] receiver using [SimpleDateFormat] if
 * the [String] is in the format of **"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"** interpreted in the time zone **"UTC"**.
 *
 * This method will throw a [ParseException] if [SimpleDateFormat] cannot parse the [String] into a [Date] object.
 */
val String.dateFromIso8601OrThrow: Date
    get() {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        // The pattern's 'Z' is literal text, so offsets like "+08:00" are rejected rather than
        // applied.
        return simpleDateFormat.parse(this)
    }

/**
 * Returns a [Date] object by parsing a date from an HTTP header string in the format
 * **"EEE, dd MMM yyyy HH:mm:ss 'GMT'"**.
 *
 * This method returns `null` anytime the receiver is `null`
 * or the [SimpleDateFormat] is unable to parse the date from the supplied [String].
 */
 val String?.dateFromHttpHeader: Date?
    get() {
        return try {
            // Locale.US is required so English day and month names such as "Mon" and "Jan" parse
            // on any device.
            val simpleDateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
            simpleDateFormat.parse(this ?: "")
        } catch (exception: ParseException) {
            null
        }
    }
