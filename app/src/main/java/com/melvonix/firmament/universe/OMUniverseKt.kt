/*
 * Derives the maintenance state from the "maintenance_window" setting for the current environment,
 * which these functions read through OMUniverse.shared() rather than through their receiver.
 */
@file:JvmName("OMUniverseKt")

package com.melvonix.firmament.universe

import com.melvonix.firmament.serialization.dateFromIso8601FormatOrNull
import java.util.Date

fun OMUniverse.isUnderMaintenance(): Boolean {
    val setting = OMUniverse.shared().settingsWithKey("maintenance_window", OMUniverse.shared().environment.name).firstOrNull()
        ?: return false

    // A value of "A - B" splits into start A and end B; with extra separators, only the first and
    // last parts are used.
    val splitValue = setting.value?.split(" - ") ?: return false
    if (splitValue.size > 1) {
        val startAt = splitValue.first().dateFromIso8601FormatOrNull
        val endAt = splitValue.last().dateFromIso8601FormatOrNull
        val now = Date()
        // Both bounds are inclusive, and an unparsable date on either side means no maintenance.
        if (startAt != null && endAt != null && startAt.time <= now.time && endAt.time >= now.time) {
            return true
        }
    }
    return false
}


fun OMUniverse.getMaintenanceEndAt(): Date? {
    val setting = OMUniverse.shared().settingsWithKey("maintenance_window", OMUniverse.shared().environment.name).firstOrNull()
        ?: return null

    val splitValue = setting.value?.split(" - ") ?: return null
    if (splitValue.size > 1) {
        // Only the end date is returned, whether or not the window is active.
        return splitValue.last().dateFromIso8601FormatOrNull
    }
    return null
}
