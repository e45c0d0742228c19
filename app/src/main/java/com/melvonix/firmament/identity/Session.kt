/*
 * Holds a signed-in session: access and refresh tokens, their expiry dates read from the tokens
 * themselves, and references to the user and installation. Expiry checks use the local clock
 * shifted by the shared timeDrift, so one offset corrects every session. toJson writes only tokens
 * and references; the JSON constructor rebuilds the expiry dates from the tokens.
 */
package com.melvonix.firmament.identity

import com.melvonix.firmament.installation.Installation
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.firmament.universe.DeserializationException
import org.json.JSONObject
import java.util.Date

class Session : OMObject {

    var token: String

    // Expiry read from the "exp" claim of the token's JWT payload
    internal lateinit var tokenExpireAt: Date

    var refreshToken: String

    // Expiry read from the "exp" claim of the refresh token's JWT payload
    internal lateinit var refreshTokenExpireAt: Date

    val user: OMReference<User>

    val installation: OMReference<Installation>

    /**
     * True only once the drift-corrected now is strictly after tokenExpireAt; an equal instant
     * still counts as valid.
     */
    val hasExpired: Boolean
        get() {
            val localTime = Date(Date().time + timeDrift)
            return localTime.after(tokenExpireAt)
        }

    val isRenewable: Boolean
        get() {
            val localTime = Date(Date().time + timeDrift)
            return localTime.before(refreshTokenExpireAt)
        }

    /**
     * Expiry in local-clock terms, minus three minutes: with tokenExpireAt 12:00:00 and timeDrift
     * 60000, this gives 11:59:00 minus 180000 ms, i.e. 11:56:00.
     */
    val shouldExtendAt: Date
        get() {
            return Date(Date(tokenExpireAt.time - timeDrift).time - 180000)   // 3-minutes before actual expiry
        }

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "sessions"

        internal var timeDrift: Long = 0  // Offset added to the local clock, in milliseconds
    }

    constructor(json: JSONObject) : super(json) {
        token = json.getString("token")
        refreshToken = json.getString("refreshToken")
        // A payload that isn't JSON yields null here and fails deserialization, while blank or
        // dot-less tokens throw a plain Exception from the helper.
        tokenExpireAt = token.getJwtExpiryDate() ?: throw DeserializationException("token jwtExpiryDate missing")
        refreshTokenExpireAt = refreshToken.getJwtExpiryDate() ?: throw DeserializationException("refreshToken jwtExpiryDate missing")
        user = json.getJSONObject("user").let { OMReference(id = it.getString("id").uuidOrThrow, `class` = User::class.java) }
        installation = json.getJSONObject("installation").let { OMReference(id = it.getString("id").uuidOrThrow, `class` = Installation::class.java) }
    }

    override fun toJson(): JSONObject {
        return super.toJson()
            .put("token", token)
            .put("refreshToken", refreshToken)
            .put("user", user.toJson())
            .put("installation", installation.toJson())
    }

}
