/*
 * Promotion object that adds optional transporter, customer and category references to
 * MerchPromotion, read from nested JSON objects by their id field and written back out through
 * toJson. A missing object, missing id or malformed UUID leaves the reference null instead of
 * failing construction. The companion names the tpg_promotions path for universe syncing.
 */
package com.melvonix.tpg.domain.merchantable

import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.putNullable
import com.melvonix.tpg.domain.profiles.TpgCustomerProfile
import com.melvonix.tpg.domain.profiles.TpgTransporterProfile
import com.melvonix.tpg.packages.categories.CatCategory
import com.melvonix.tpg.packages.merchantable.promotions.MerchPromotion
import org.json.JSONObject
import java.util.UUID

class TpgPromotion : MerchPromotion {
    var transporter: OMReference<TpgTransporterProfile>? = null
    var customer: OMReference<TpgCustomerProfile>? = null
    var category: OMReference<CatCategory>? = null

    /**
     * Each reference is serialized as its own JSON, or null is handed to putNullable when the
     * reference is unset.
     */
    override fun toJson(): JSONObject {
        return super.toJson()
            .putNullable("transporter", transporter?.toJson())
            .putNullable("customer", customer?.toJson())
            .putNullable("category", category?.toJson())
    }

    constructor(json: JSONObject) : super(json) {
        // UUID.fromString throws IllegalArgumentException on a malformed id; catching it yields
        // null, so the promotion still loads.
        transporter = json.optJSONObject("transporter")?.let {
            it.optStringOrNull("id")?.let { idString ->
                try {
                    OMReference(UUID.fromString(idString), TpgTransporterProfile::class.java)
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
        }
        customer = json.optJSONObject("customer")?.let {
            it.optStringOrNull("id")?.let { idString ->
                try {
                    OMReference(UUID.fromString(idString), TpgCustomerProfile::class.java)
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
        }
        // Here the assignment sits inside the try, so a bad id skips it and category keeps its
        // initial null.
        json.optJSONObject("category")?.let {
            it.optStringOrNull("id")?.let { idString ->
                try {
                    category = OMReference(UUID.fromString(idString), CatCategory::class.java)
                } catch (e: IllegalArgumentException) {
                    // Invalid UUID format
                }
            }
        }
    }

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path = "tpg_promotions"
    }
}
