/*
 * Models a vehicle belonging to a transporter profile, with road tax, insurance, verification and
 * archive details, and converts it to and from JSONObject. The JSON constructor reads the same
 * keys that toJson writes, so a written object can be read back. The companion object supplies the
 * path "vehicles" that OMObjectProtocol.UniverseSyncSupporting requires.
 */
package com.melvonix.tpg.domain.profiles

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.dateFromIso8601FormatOrNull
import com.melvonix.firmament.serialization.iso8601Format
import com.melvonix.firmament.serialization.uuidOrThrow

import java.util.Date

import org.json.JSONObject

class Vehicle : DomainObject {

    var roadTaxNumber: String? = null
    val vehicleNumber: String
    var insuranceNumber: String? = null
    var roadTaxExpireAt: Date? = null
    var archivedAt: Date? = null
    var verificationStatus: TpgProfile.VerificationType? = null
    var dispatchOrderCount: Int = 0
    var company: OMReference<TpgTransporterProfile>

    constructor(
        vehicleNumber: String,
        company: OMReference<TpgTransporterProfile>,
    ) : super() {
        this.vehicleNumber = vehicleNumber
        this.company = company
    }

    /**
     * If the vehicleNumber, company or company.id key is missing, getString or getJSONObject
     * throws JSONException; the other keys are optional.
     */
    constructor(json: JSONObject) : super(json) {
        this.roadTaxNumber = json.optStringOrNull("roadTaxNumber")
        this.vehicleNumber = json.getString("vehicleNumber")
        this.insuranceNumber = json.optStringOrNull("insuranceNumber")
        this.roadTaxExpireAt = json.optString("roadTaxExpireAt").dateFromIso8601FormatOrNull
        this.archivedAt = json.optString("archivedAt").dateFromIso8601FormatOrNull
        // When optStringOrNull yields null, withValue is skipped and the status stays null.
        this.verificationStatus = json.optStringOrNull("verificationStatus")?.let {
            TpgProfile.VerificationType.withValue(it)
        }
        // A missing count falls back to 0, matching the field's default.
        this.dispatchOrderCount = json.optInt("dispatchOrderCount", 0)
        // Only the id of the nested company object is read; the reference is rebuilt with
        // TpgTransporterProfile as its class.
        val companyRef = json.getJSONObject("company").getString("id").uuidOrThrow
        this.company = OMReference(
            id = companyRef,
            `class` = TpgTransporterProfile::class.java,
        )
    }

    override fun toJson(): JSONObject {
        // Nullable fields are written as JSONObject.NULL rather than left out, so every key
        // appears in the output.
        return super.toJson()
            .put("roadTaxNumber", this.roadTaxNumber ?: JSONObject.NULL)
            .put("vehicleNumber", this.vehicleNumber)
            .put("insuranceNumber", this.insuranceNumber ?: JSONObject.NULL)
            .put("roadTaxExpireAt", this.roadTaxExpireAt?.iso8601Format ?: JSONObject.NULL)
            .put("verificationStatus", this.verificationStatus?.value ?: JSONObject.NULL)
            .put("archivedAt", this.archivedAt?.iso8601Format ?: JSONObject.NULL)
            .put("dispatchOrderCount", this.dispatchOrderCount)
            .put("company", this.company.toJson())
    }

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "vehicles"
    }
}
