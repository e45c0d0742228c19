/*
 * Holds a postal address plus optional coordinates, read from and written to JSON by the
 * `DomainObject` base. The companion's `path` names the `addresses` collection for universe sync.
 * Coordinates travel as a WKT point string, parsed here and produced by `geolocationWkt`, so
 * `toJson` output can be read back by the JSON constructor.
 */
package com.melvonix.tpg.domain.logistics

import android.location.Location
import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import org.json.JSONObject

class Address : DomainObject {

    companion object : OMObjectProtocol.UniverseSyncSupporting {

        override val path = "addresses"
    }

    /**
     * `value` is the string used in JSON; an unrecognised string leaves `buildingType` null.
     */
    enum class BuildingType (val value: String) {

        Landed("LANDED"),
        ApartmentCondoFlat("HIGH_RISE_RESIDENTIAL"),
        BusinessHotelOther("BUSINESS_OTHER")
    }

    /**
     * The default is a non-null `Location` whose latitude and longitude are both 0. It stays in
     * place when the JSON has no `geolocation`, and then serialises as a point at 0,0.
     */
    var geolocation: Location? = Location("GeoAnnotation")

    var buildingType: BuildingType? = null
    var additionalDetails: String? = null
    var streetAddress: String? = null
    var extendedAddress: String? = null
    var locality: String? = null
    var region: String? = null
    var postalCode: String? = null
    var country: String? = null

    constructor () : super()

    constructor (json: JSONObject) : super (json) {

        json.optStringOrNull("buildingType")?.also { value ->
            buildingType = BuildingType.values().firstOrNull { it.value == value }
        }

        additionalDetails = json.optStringOrNull("additionalDetails")
        streetAddress = json.optStringOrNull("streetAddress")
        extendedAddress = json.optStringOrNull("extendedAddress")
        locality = json.optStringOrNull("locality")
        region = json.optStringOrNull("region")
        postalCode = json.optStringOrNull("postalCode")
        country = json.optStringOrNull("country")

        // WKT lists longitude before latitude. For example, `POINT(73.70330 16.42585)` splits into
        // ["73.70330", "16.42585"], giving latitude 16.42585 and longitude 73.70330.
        json.optStringOrNull("geolocation")?.also { value ->

            // value should look like "POINT(73.70330 16.42585)"
            val coordinates = value.substringAfter("POINT(").substringBefore(")")
                .split(" ")

            geolocation = Location("GeoAnnotation").also {
                it.latitude = coordinates[1].toDouble()
                it.longitude = coordinates[0].toDouble()
            }
        }

    }

    /**
     * Missing text fields are written as JSON null. A null `geolocationWkt` passed to `put`
     * removes the key instead, so `geolocation` is then absent rather than null.
     */
    override fun toJson () = super.toJson()
        .put("buildingType", buildingType?.value ?: JSONObject.NULL)
        .put("additionalDetails", additionalDetails ?: JSONObject.NULL)
        .put("streetAddress", streetAddress ?: JSONObject.NULL)
        .put("extendedAddress", extendedAddress ?: JSONObject.NULL)
        .put("locality", locality ?: JSONObject.NULL)
        .put("region", region ?: JSONObject.NULL)
        .put("postalCode", postalCode ?: JSONObject.NULL)
        .put("country", country ?: JSONObject.NULL)
        .put("geolocation", geolocationWkt)
}
