package com.melvonix.tpg.domain.profiles

import com.melvonix.firmament.identity.User
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.dateFromIso8601FormatOrNull
import com.melvonix.firmament.serialization.dateFromIso8601OrThrow
import com.melvonix.firmament.serialization.iso8601Format
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.firmament.universe.DeserializationException
import com.melvonix.tpg.domain.logistics.TpgDispatchOrder
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

/**
 * Driver profile object.
 *
 * @property email email of the driver.
 * @property identityCard number of driver's identity card.
 * @property licenseExpireAt expiry date of driver's license.
 * @property verificationStatus current verification status of the driver, can be null.
 * @property archivedAt archive date of this driver account, can be null.
 * @property dispatchOrder dispatch orders of this driver. See [TpgDispatchOrder].
 * @property dispatchOrderCount number of dispatch orders of this driver. See [TpgDispatchOrder].
 * @property company transporter company of this driver. See [TpgTransporterProfile].
 */
class TpgDriverProfile : TpgProfile {

    var email: String? = null
    var identityCard: String? = null
    /**
     * When built from a User, this defaults to the moment of construction. JSON always overwrites
     * it.
     */
    var licenseExpireAt: Date = Date()
    var verificationStatus: VerificationType? = null
    var archivedAt: Date? = null
    var dispatchOrder: List<OMReference<TpgDispatchOrder>>? = ArrayList()
    var dispatchOrderCount: Int = 0
    /**
     * There is no initializer, so every constructor must assign the company reference.
     */
    var company: OMReference<TpgTransporterProfile>

    /**
     * @param user [User] that will have this object as profile.
     */
    constructor(user: User, company: OMReference<TpgTransporterProfile>) : super(user) {
        this.company = company
    }

    /**
     * @param json JSON object representing this profile to be deserialized.
     * @throws [DeserializationException]
     */
    constructor(json: JSONObject) : super(json) {
        // Rejects JSON for any other profile type before reading driver fields.
        if (this.objectType != TpgDriverProfile::class.simpleName) {
            throw DeserializationException("Incorrect profile type, expected " + TpgDriverProfile::class.simpleName + " but got " + this.objectType)
        }

        this.email = json.optStringOrNull("email")
        this.identityCard = json.optStringOrNull("identityCard")
        // Required field: a missing key or an unparsable date throws and aborts deserialization.
        this.licenseExpireAt = json.getString("licenseExpireAt").dateFromIso8601OrThrow
        // Optional, unlike licenseExpireAt, so a missing key does not throw here.
        this.archivedAt = json.optString("archivedAt").dateFromIso8601FormatOrNull
        // An absent or null status stays null, and only present strings are mapped through
        // withValue.
        this.verificationStatus = json.optStringOrNull("verificationStatus")?.let { VerificationType.withValue(it) }
        // Required here, so a missing key throws, unlike the customer profile count, which
        // defaults to 0.
        this.dispatchOrderCount = json.getInt("dispatchOrderCount")
        val dispatchOrder: JSONArray? = json.optJSONArray("dispatchOrder")
        this.dispatchOrder = if (dispatchOrder != null) {
            val temp = ArrayList<OMReference<TpgDispatchOrder>>()
            for (i in 0 until dispatchOrder.length()) {
                val item = dispatchOrder.opt(i)
                // Non-object entries are skipped. An object without a valid "id" throws.
                val value = if (item is JSONObject) {
                    val uuid = item.getString("id").uuidOrThrow
                    OMReference(uuid, TpgDispatchOrder::class.java)
                } else {
                    null
                }
                if (value != null) {
                    temp.add(value)
                }
            }
            temp
        } else {
            // A missing array gives an empty list, so the list is never null after
            // deserialization.
            ArrayList()
        }
        // Company is mandatory: a missing object or id throws, matching the non-null property.
        val company = json.getJSONObject("company")
        val uuid = company.getString("id").uuidOrThrow
        this.company = OMReference(uuid, TpgTransporterProfile::class.java)
    }

    override fun toJson(): JSONObject {
        // Nullable scalars are written as JSON null, so their keys are always present.
        val json = super.toJson()
                .put("email", this.email ?: JSONObject.NULL)
                .put("identityCard", this.identityCard ?: JSONObject.NULL)
                .put("licenseExpireAt", this.licenseExpireAt.iso8601Format)
                .put("verificationStatus", this.verificationStatus?.value ?: JSONObject.NULL)
                .put("archivedAt", this.archivedAt?.let { it.iso8601Format } ?: JSONObject.NULL)

        val dispatchOrder: JSONArray? = this.dispatchOrder?.let { orders ->
            val array = JSONArray()
            orders.forEach {
                array.put(it.toJson())
            }
            array
        }

        // A null dispatchOrder list is passed as null, which removes the key instead of writing
        // JSON null.
        return json
                .put("dispatchOrder", dispatchOrder)
                .put("dispatchOrderCount", this.dispatchOrderCount)
                .put("company", this.company.toJson())
    }

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path = "tpg_driver_profiles"
    }
}
