package com.melvonix.firmament.domain

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Returns a new Date with the time zeroed at the start of the day (00:00:00).
 *
 * @param timeZone The time zone to use (default: system default).
 * @param locale The locale to use (default: system default).
 */
fun Date.startOfDay(timeZone: TimeZone = TimeZone.getDefault(), locale: Locale = Locale.getDefault()): Date {
    val calendar = Calendar.getInstance(timeZone, locale)
    calendar.time = this
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.time
}

/**
 * Returns a new Date with the time set to the end of the day (23:59:59).
 *
 * @param timeZone The time zone to use (default: system default).
 * @param locale The locale to use (default: system default).
 */
fun Date.endOfDay(timeZone: TimeZone = TimeZone.getDefault(), locale: Locale = Locale.getDefault()): Date {
    val calendar = Calendar.getInstance(timeZone, locale)
    calendar.time = this
    calendar.set(Calendar.HOUR_OF_DAY, 23)
    calendar.set(Calendar.MINUTE, 59)
    calendar.set(Calendar.SECOND, 59)
    // Milliseconds are zeroed, so the result is 23:59:59.000 rather than the last millisecond of
    // the day.
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.time
}

/**
 * Returns a new Date by adding or subtracting days, months, and years from the start of the day.
 *
 * @param days Number of days to add (can be negative).
 * @param months Number of months to add (can be negative).
 * @param years Number of years to add (can be negative).
 */
fun Date.byOffsetting(days: Int = 0, months: Int = 0, years: Int = 0): Date {
    // Uses the default time zone and locale, the same defaults that startOfDay() applies on the
    // next line.
    val calendar = Calendar.getInstance()
    calendar.time = this.startOfDay()
    // Calendar is lenient by default, so fields roll over: in a non-leap year, day 360 plus 10
    // days becomes day 5 of the next year.
    calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + days)
    // Months are applied after days, so a month offset starts from the date the day offset already
    // rolled to.
    calendar.add(Calendar.MONTH, months)
    calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + years)
    return calendar.time
}
