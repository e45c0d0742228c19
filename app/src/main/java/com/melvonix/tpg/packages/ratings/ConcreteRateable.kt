/*
 * Reads a rateable object's rating references, rating counts and averages, and a per-star count of
 * published ratings from JSON, and writes them back out under the same keys. The per-star map
 * travels as one string: init splits it apart and toJson rebuilds it with the same quotes and ", "
 * separator, so a parsed map is written back in the shape it was read.
 */
package com.melvonix.tpg.packages.ratings

import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every property is set in init from the JSON also passed to OMObject, so none is left
 * uninitialised after construction.
 */
class ConcreteRateable(json: JSONObject) : OMObject(json), Rateable {
    override var ratings: List<OMReference<SrrRating>>
    override var ratingsCount: Int
    override var ratingsAverage: Double
    override var ratingsPublishedCount: Int
    override var ratingsPublishedAverage: Double
    override var ratingsPublishedCountByStar: MutableMap<Int, Int>

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String
            get() = "rateables"
    }

    init {
        // An absent or null "ratings" array gives an empty list rather than a parse failure.
        ratings = json.optJSONArray("ratings")?.let { ratingsJsonArray ->
            mutableListOf<OMReference<SrrRating>>().apply {
                // Entries that are not objects are skipped, but an object without an "id" throws.
                for (idx in 0 until ratingsJsonArray.length()) {
                    (ratingsJsonArray.opt(idx) as? JSONObject)?.let { ratingJsonObject ->
                        OMReference(ratingJsonObject.getString("id").uuidOrThrow, SrrRating::class.java)
                    }?.let {
                        add(it)
                    }
                }
            }
        } ?: mutableListOf()
        // Missing counts and averages default to zero rather than failing the parse.
        ratingsCount = json.optInt("ratingsCount", 0)
        ratingsAverage = json.optDouble("ratingsAverage", 0.0)
        ratingsPublishedCount = json.optInt("ratingsPublishedCount", 0)
        ratingsPublishedAverage = json.optDouble("ratingsPublishedAverage", 0.0)
        // Format: "star"=>"count", "star"=>"count", ...
        ratingsPublishedCountByStar = json.optStringOrNull("ratingsPublishedCountByStar")?.let {
            // For example, "5"=>"3", "4"=>"1" gives {5=3, 4=1}. Pieces must be separated by
            // comma-space, pieces without "=>" are dropped, text that is not a number becomes 0,
            // and a repeated star keeps its last count.
            it.split(", ")
                .filter { str -> str.contains("=>") }
                .map { str -> str.split("=>").map { fstr -> fstr.replace(Regex("^\"|\"$"), "") } }
                .associate { pair -> (pair[0].toIntOrNull() ?: 0) to (pair[1].toIntOrNull() ?: 0) }
                .toMutableMap()
        } ?: mutableMapOf()
    }

    /**
     * The ratings list is written as an array of each reference's own JSON, and the star map is
     * joined back into one string, so {5=3, 4=1} becomes "5"=>"3", "4"=>"1". The map is built by
     * associate and toMutableMap, so pairs are written in the order they were parsed.
     */
    override fun toJson(): JSONObject {
        return super.toJson()
            .put("ratings", ratings.fold(JSONArray(), { acc, rating -> acc.put(rating.toJson()) }))
            .put("ratingsCount", ratingsCount)
            .put("ratingsAverage", ratingsAverage)
            .put("ratingsPublishedCount", ratingsPublishedCount)
            .put("ratingsPublishedAverage", ratingsPublishedAverage)
            .put("ratingsPublishedCountByStar", ratingsPublishedCountByStar.map { "\"${it.key}\"=>\"${it.value}\"" }.joinToString(", "))
    }
}
