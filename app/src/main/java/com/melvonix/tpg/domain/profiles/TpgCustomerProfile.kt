/*
 * Models a customer's profile, built either for a User or from JSON, with references to its
 * quotation requests and a separately stored count of them. The JSON constructor first lets the
 * parent read the shared fields, then checks the object type before reading its own. toJson adds
 * this profile's fields to the parent's output. The companion object supplies the sync path.
 */
package com.melvonix.tpg.domain.profiles

import com.melvonix.firmament.identity.User
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.firmament.universe.DeserializationException
import com.melvonix.tpg.domain.logistics.TpgQuotationRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Customer profile object.
 */
class TpgCustomerProfile : TpgProfile {

    /**
     * Quotation requests made by this customer. See [TpgQuotationRequest].
     * @see [quotationRequestsCount].
     */
    var quotationRequests: List<OMReference<TpgQuotationRequest>>? = ArrayList()

    /**
     * Number of quotation requests made by this customer. See [TpgQuotationRequest].
     */
    var quotationRequestsCount: Int = 0

    /**
     * @param user [User] that will have this object as profile
     */
    constructor(user: User) : super(user)

    /**
     * @param json JSON object representing this profile to be deserialized
     * @throws [DeserializationException]
     */
    constructor(json: JSONObject) : super(json) {
        // objectType is already set by super(json) at this point, so a profile of another type
        // stops construction here.
        if (this.objectType != TpgCustomerProfile::class.simpleName) {
            throw DeserializationException("Incorrect profile type, expected " + TpgCustomerProfile::class.simpleName + " but got " + this.objectType)
        }
        // The count is taken as stored, not derived from the list, so the two can differ; a
        // missing key gives 0.
        this.quotationRequestsCount = json.optInt("quotationRequestsCount", 0)

        val quotationRequests = json.optJSONArray("quotationRequests")
        this.quotationRequests = if (quotationRequests != null) {
            val temp = ArrayList<OMReference<TpgQuotationRequest>>()
            for (i in 0 until quotationRequests.length()) {
                val item = quotationRequests.opt(i)
                // Entries that are not objects are skipped silently, but an object without "id"
                // makes getString throw and aborts the whole constructor.
                val value = if (item is JSONObject) {
                    val uuid = item.getString("id").uuidOrThrow
                    OMReference(uuid, TpgQuotationRequest::class.java)
                } else {
                    null
                }
                if (value != null) {
                    temp.add(value)
                }
            }
            temp
        } else {
            // A missing array gives an empty list, so after deserialization the list is never
            // null.
            ArrayList()
        }
    }

    override fun toJson(): JSONObject {
        val json = super.toJson()
        // If the list is null, temp is null and JSONObject.put with a null value removes the key,
        // so "quotationRequests" is left out of the output.
        val temp: JSONArray? = quotationRequests?.let { requests ->
            val array = JSONArray()
            requests.forEach {
                array.put(it.toJson())
            }
            array
        }
        return json.put("quotationRequests", temp)
            .put("quotationRequestsCount", quotationRequestsCount)
    }

    override fun isSetupRequired(): Boolean {
        // Setup counts as required while the name is null, empty or only whitespace.
        return this.name.isNullOrBlank()
    }

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path = "tpg_customer_profiles"
    }
}
