/*
 * Holds the category data of a syncable categorizable object and converts it to and from JSON. The
 * JSON constructor rebuilds category references from each entry's id, then reads the stored count
 * and the string set. toJson writes the same three keys on top of the base fields, so both sides
 * must use the same key names for a round trip to work.
 */
package com.melvonix.tpg.packages.categories

import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import org.json.JSONArray
import org.json.JSONObject

class ConcreteCategorizable : OMObject, Categorizable {

    //region Class

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String get() {
            return "categorizables"
        }
    }

    //endregion

    //region Initialisation

    constructor() : super() {
    }

    /**
     * Kotlin runs the property initializers below after super(json) and before this body, so these
     * assignments replace the empty defaults.
     */
    constructor(json: JSONObject) : super(json) {
        val categoriesJson = json.optJSONArray("categories")
        categories = if (categoriesJson != null) {
            val categories = ArrayList<OMReference<CatCategory>>()
            for (i in 0 until categoriesJson.length()) {
                // Entries that are not JSON objects are skipped. An object without a valid "id"
                // string makes getString or uuidOrThrow throw, which aborts construction.
                val category = categoriesJson.opt(i) as? JSONObject ?: continue

                val id = category.getString("id").uuidOrThrow
                val reference = OMReference(id, CatCategory::class.java)
                categories.add(reference)
            }
            categories
        } else {
            ArrayList()
        }

        // Read on its own with 0 as the default; nothing here checks it against the size of
        // categories.
        categoryCount = json.optInt("categoryCount", 0)

        val categorySetJson = json.optJSONArray("categorySet")
        categorySet = if (categorySetJson != null) {
            val set = ArrayList<String>()
            for (i in 0 until categorySetJson.length()) {
                // Null slots are dropped, so ["a", null] yields a one-element set.
                if (!categorySetJson.isNull(i)) {
                    set.add(categorySetJson.getString(i))
                }
            }
            set
        } else {
            ArrayList()
        }
    }

    //endregion

    //region Accessors & Mutators

    override var categories: MutableList<OMReference<CatCategory>> = mutableListOf()

    override var categoryCount: Int = 0

    override var categorySet: MutableList<String> = mutableListOf()

    //endregion

    //region Data Transfer

    override fun toJson(): JSONObject {
        val categoriesJson = JSONArray()
        for (category in categories) {
            // Each reference writes its own JSON, while the constructor reads back only the "id"
            // of each entry.
            categoriesJson.put(category.toJson())
        }

        return super.toJson()
            .put("categories", categoriesJson)
            .put("categoryCount", categoryCount)
            .put("categorySet", JSONArray(categorySet))
    }

    //endregion
}
