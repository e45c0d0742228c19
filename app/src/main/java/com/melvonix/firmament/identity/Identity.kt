package com.melvonix.firmament.identity

import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.dateFromIso8601FormatOrNull
import com.melvonix.firmament.serialization.iso8601Format
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.firmament.universe.DeserializationException

import java.util.Date
import java.util.Locale

import org.json.JSONObject

class Identity : OMObject {
    private var provider = Provider.DEFAULT.rawValue
    val identityType: IdentityType
    var identifier: String
    var challenge: String? = null
    var user: OMReference<User>

    var verificationCode: String? = null
    var resetCode: String? = null
    var verifiedAt: Date? = null

    constructor(user: User, identityType: Identity.IdentityType, identifier: String, challenge: String? = null) : super() {
        this.identityType = identityType
        // Lowercased with the root locale, so the stored identifier does not depend on
        // the case the caller passed. The JSON constructor keeps the identifier exactly as it was
        // read.
        this.identifier = identifier.lowercase(Locale.ROOT)
        this.challenge = challenge
        // Only social types carry their own provider. For example, SOCIAL(GOOGLE) stores
        // "google.com", and every other type stores DEFAULT's raw value.
        this.provider = (identityType as? IdentityType.SOCIAL)?.provider?.rawValue ?: Provider.DEFAULT.rawValue
        this.user = OMReference(user)
    }

    /**
     * Builds the identity based on the JSONObject supplied.
     *
     * @param json the json used to construct the identity with
     *
     * @throws [DeserializationException] a DeserializationException is thrown if the conversion from json fails
     */
    constructor(json: JSONObject) : super(json) {
        // Provider is read before identityType because a SOCIAL type is rebuilt from it. An
        // unrecognised provider throws even when the type is not social.
        provider = json.getString("provider")
        identityType = Identity.IdentityType.withRawValue(json.getString("identityType"), Provider.withRawValue(provider))
        identifier = json.getString("identifier")
        challenge = json.optStringOrNull("challenge")

        verificationCode = json.optStringOrNull("verificationCode")
        resetCode = json.optStringOrNull("resetCode")
        // A missing verifiedAt leaves the field null instead of failing the whole object.
        verifiedAt = json.optStringOrNull("verifiedAt")?.let { it.dateFromIso8601FormatOrNull }

        val userJson: JSONObject = json.optJSONObject("user")
        // Only the nested "id" is read, so the user stays an unresolved reference by UUID.
        user = OMReference(userJson.getString("id").uuidOrThrow, User::class.java)
    }

    /**
     * Get the JSONObject of this identity.
     *
     * @return the JSON
     */
    override fun toJson(): JSONObject {
        // Null fields are written as JSONObject.NULL because org.json drops a key put with a plain
        // null. This keeps every key present in the output.
        return super.toJson()
            .put("identityType", identityType.rawValue)
            .put("identifier", identifier)
            .put("provider", provider)
            .put("challenge", challenge ?: JSONObject.NULL)
            .put("verificationCode", verificationCode ?: JSONObject.NULL)
            .put("resetCode", resetCode ?: JSONObject.NULL)
            .put("verifiedAt", verifiedAt?.iso8601Format ?: JSONObject.NULL)
            .put("user", user.toJson())
    }

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "identities"
    }

    enum class Provider(val rawValue: String) {
        DEFAULT("melvonix.com"),
        FACEBOOK("facebook.com"),
        GOOGLE("google.com");

        companion object {
            /**
             * Gets the provider with the specified rawValue
             *
             * @param rawValue the raw string value of the provider
             *
             * @return the provider matched to the raw string
             *
             * @throws [DeserializationException] throw if the specified rawValue is not recognized.
             */
            fun withRawValue(rawValue: String): Provider {
                // Matches on the exact raw string, so casing differences are not recognised and
                // throw.
                return when (rawValue) {
                    DEFAULT.rawValue -> DEFAULT
                    FACEBOOK.rawValue -> FACEBOOK
                    GOOGLE.rawValue -> GOOGLE

                    else -> throw DeserializationException("Unidentified provider: $rawValue")
                }
            }
        }
    }

    /**
     * Describes the type of account identity of this
     * [Identity].
     *
     * @property rawValue the raw string backing this type
     */
    sealed class IdentityType(val rawValue: String) {
        object USERPASS : IdentityType("userpass")
        object EMAIL : IdentityType("email")
        object PHONE : IdentityType("phone")
        /**
         * As a data class, two SOCIAL values are equal only when their providers match. The other
         * types are singletons.
         */
        data class SOCIAL(val provider: Provider) : IdentityType("social")

        companion object {
            /**
             * Gives us the [IdentityType] value that matches
             * the given raw string. Provider is optional.
             *
             * @param rawValue the raw string
             * @param provider the provider supplied if the
             *      rawValue was a social value
             *
             * @return the value matching the raw string supplied.
             *
             * @throws [DeserializationException] thrown if no values
             *      could be matched to the given raw string
             */
            fun withRawValue(rawValue: String, provider: Provider = Provider.DEFAULT): IdentityType {
                // The provider argument is used only for "social" and is ignored for every other
                // type.
                return when (rawValue) {
                    USERPASS.rawValue -> USERPASS
                    EMAIL.rawValue -> EMAIL
                    PHONE.rawValue -> PHONE
                    "social" -> SOCIAL(provider)

                    else -> throw DeserializationException("Unidentified identityType: $rawValue")
                }
            }
        }
    }
}
