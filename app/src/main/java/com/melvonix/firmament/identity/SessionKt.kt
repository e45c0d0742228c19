/*
 * Reads the expiry date out of a JWT by Base64url-decoding its second dot-separated segment and
 * parsing it as a JSON object.
 */
@file:JvmName("SessionKt")

package com.melvonix.firmament.identity

import android.util.Base64
import org.json.JSONException
import org.json.JSONObject
import java.util.Date
import kotlin.text.Charsets

private fun getJwtPayload(token: String): JSONObject? {
    if (token.trim().isEmpty()) {
        throw Exception("Invalid JWT token")
    }
    val segments = token.split(".")
    if (segments.size < 2) {
        throw Exception("Invalid JWT token")
    }
    val payload = String(Base64.decode(segments[1], Base64.URL_SAFE), Charsets.UTF_8)
    return try {
        JSONObject(payload)
    } catch (e: JSONException) {
        null
    }
}

internal fun String.getJwtExpiryDate(): Date? {
    val jwtPayload = getJwtPayload(this)
    if (jwtPayload != null) {
        // optLong returns 0 when "exp" is absent or not numeric, giving the epoch start, which
        // Session.hasExpired then treats as expired.
        val utcEpochSecond = jwtPayload.optLong("exp")
        return Date((utcEpochSecond * 1000))
    }
    return null
}
