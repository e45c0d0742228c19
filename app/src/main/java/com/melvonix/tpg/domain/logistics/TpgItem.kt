/*
 * Models an item to be transported as a synced domain object. It holds the item's category,
 * dimensions, weight, manpower, vehicle details and notes, plus links to a quotation request and
 * to its photos. A new item comes either from the convenience constructor, owned by the current
 * user, or from the JSON constructor, which rebuilds one from stored data. toJson writes the same
 * keys back. Related objects are held as OMReference values built only from the nested object's
 * id, so neither direction embeds the quotation request or the photos themselves.
 */
package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.firmament.serialization.putNullable
import com.melvonix.firmament.universe.OMUniverse
import org.json.JSONArray
import org.json.JSONObject

class TpgItem : DomainObject {
    /**
     * Each constant carries a display title that can differ from its name; VEHICLE's title, for
     * one, is the plural "Vehicles".
     */
    enum class ItemType(val title: String) {
        FURNITURE("Furniture"),
        VEHICLE("Vehicles"),
        HOME_APPLIANCE("Home Appliance & Electronics"),
        FRAGILE_GOODS("Fragile Goods"),
        MACHINERY_AND_EQUIPMENT("Machinery & Equipment"),
        PALLET("Pallet"),
        OTHER("Other");

        companion object {
            /**
             * Matches titles exactly and case-sensitively, and any unmatched title falls back to
             * OTHER; for example "Vehicles" gives VEHICLE, but "Vehicle" gives OTHER.
             */
            fun fromTitle(title: String): ItemType {
                return values().find { it.title == title } ?: OTHER
            }
        }
    }

    companion object: OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "tpg_items"
    }

    // Convenience constructor, owned by the currently signed-in user
    constructor(itemType: ItemType = ItemType.OTHER) : super(ownerUuid = OMUniverse.shared().currentUser?.user?.id) {
        // The title starts as the category's display title, so an item built with no argument is
        // titled "Other".
        this.itemType = itemType
        this.title = itemType.title
    }

    // TPG Specific Fields
    var itemType: ItemType? = null
    var preferredLwhUnit: String? = null

    var length: Double? = null
    var height: Double? = null
    var width: Double? = null
    var weightInKg: Double? = null

    /**
     * A value of 0 is shown by formattedManpower as the transport-only label.
     */
    var requiredManpower: Int? = 0
    var vehicleEngineCc: String? = null
    var vehicleMake: String? = null
    var vehicleModel: String? = null

    var additionalNotes: String? = null

    var quotationRequest: OMReference<TpgQuotationRequest>? = null

    /**
     * Read and written under its own key, separately from photos, and not recomputed from the list
     * size.
     */
    var photosCount: Int = 0
    var photos: MutableList<OMReference<TpgItemPhoto>>? = mutableListOf()

    // JSON Serialization
    constructor(json: JSONObject) : super(json) {
        // DomainObject init handles basic fields

        this.itemType = ItemType.valueOf(json.getString("itemType"))
        this.preferredLwhUnit = json.optStringOrNull("preferredLwhUnit")
        
        // Dimensions
        this.length = if (json.isNull("length")) null else json.getDouble("length")
        // Length and these three are null if the key is missing or null, and throw JSONException
        // if the value is not numeric.
        this.height = if (json.isNull("height")) null else json.getDouble("height")
        this.width = if (json.isNull("width")) null else json.getDouble("width")
        this.weightInKg = if (json.isNull("weightInKg")) null else json.getDouble("weightInKg")

        // A missing or non-numeric value becomes 0 here instead of throwing.
        this.requiredManpower = json.optInt("requiredManpower", 0)
        this.vehicleEngineCc = json.optStringOrNull("vehicleEngineCc")
        this.vehicleMake = json.optStringOrNull("vehicleMake")
        this.vehicleModel = json.optStringOrNull("vehicleModel")

        this.additionalNotes = json.optStringOrNull("additionalNotes")

        val qrObj = json.optJSONObject("quotationRequest")
        // Only the nested object's id is read. A missing quotationRequest leaves the reference
        // null, while an object with no id throws JSONException.
        this.quotationRequest = qrObj?.let { OMReference(it.getString("id").uuidOrThrow, TpgQuotationRequest::class.java) }

        this.photosCount = json.optInt("photosCount", 0)
        val photosArray = json.optJSONArray("photos")
        // Array entries that are not JSON objects are skipped without error, and each object entry
        // must hold an id. A missing array yields an empty list, so photos is never null after
        // loading.
        this.photos = if (photosArray != null) {
            val list = mutableListOf<OMReference<TpgItemPhoto>>()
            for (i in 0 until photosArray.length()) {
                val itemJson = photosArray.opt(i)
                if (itemJson is JSONObject) {
                    list.add(OMReference(itemJson.getString("id").uuidOrThrow, TpgItemPhoto::class.java))
                }
            }
            list
        } else {
            mutableListOf()
        }
    }

    override fun toJson(): JSONObject {
        val json = super.toJson() // DomainObject serialization

        // org.json's put removes a key when given a Kotlin null, so null dimensions, weight and
        // quotationRequest leave their keys out. Fields mapped to JSONObject.NULL are written as
        // explicit nulls instead, and the constructor reads both forms back as null.
        json.putNullable("itemType", itemType?.name)
            .put("preferredLwhUnit", preferredLwhUnit ?: JSONObject.NULL)
            .put("length", length)
            .put("height", height)
            .put("width", width)
            .put("weightInKg", weightInKg)
            .put("requiredManpower", requiredManpower ?: JSONObject.NULL)
            .put("vehicleEngineCc", vehicleEngineCc ?: JSONObject.NULL)
            .put("vehicleMake", vehicleMake ?: JSONObject.NULL)
            .put("vehicleModel", vehicleModel ?: JSONObject.NULL)
            .put("additionalNotes", additionalNotes ?: JSONObject.NULL)
            .put("quotationRequest", quotationRequest?.toJson())

        // A null photos list leaves the key out, and the constructor then reads it back as an
        // empty list.
        val photosArray = photos?.let {
            val array = JSONArray()
            it.forEach { ref -> array.put(ref.toJson()) }
            array
        }
        json.put("photos", photosArray)
            .put("photosCount", photosCount)

        return json
    }
}
