package com.melvonix.firmament.serialization

import java.util.UUID

/**
 * Returns a [UUID] object from a *nullable/mutable/optional* [String] receiver using [UUID.fromString] on the
 * [String].
 *
 * This method will return `null` anytime the receiver is `null` or
 * [UUID.fromString] is unable to parse the [UUID] from the [String].
 */
val String?.uuidOrNull: UUID?
    get() {
        // Null becomes an empty string, which UUID.fromString rejects, so null and malformed text
        // both end here as null.
        return try {
            (this ?: "").uuidOrThrow
        } catch (exception: IllegalArgumentException) {
            null
        }
    }

/**
 * Returns a [UUID] object from a [String] receiver using [UUID.fromString].
 *
 * This method will throw an [IllegalArgumentException] if [UUID.fromString] cannot parse the [String] into
 * a [UUID] object.
 */
val String.uuidOrThrow: UUID
    get() {
        // Throws IllegalArgumentException for text that is not five hyphen-separated hex groups.
        return UUID.fromString(this)
    }
