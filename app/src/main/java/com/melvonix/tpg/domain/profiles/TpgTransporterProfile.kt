/*
 * A transporter company's profile: contact and bank details, verification status, and references
 * to its wallet, drivers, vehicles, quotations, request bookmarks and ratings, each list with a
 * stored count. It is built either empty from a User or from JSON, and toJson writes under the
 * same keys the JSON constructor reads. The counts are fields read straight from JSON; nothing
 * here derives them from the lists, so they can differ from the list lengths.
 */
package com.melvonix.tpg.domain.profiles

import com.melvonix.firmament.identity.User
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.firmament.universe.DeserializationException
import com.melvonix.tpg.domain.logistics.TpgQuotation
import com.melvonix.tpg.domain.logistics.TpgQuotationRequestTransporterBookmark
import com.melvonix.tpg.domain.wallet.WltWallet
import com.melvonix.tpg.packages.ratings.Rateable
import com.melvonix.tpg.packages.ratings.SrrRating
import org.json.JSONArray
import org.json.JSONObject

class TpgTransporterProfile : TpgProfile, Rateable {

    var registrationNumber: String = ""
    var address: String? = null
    var phoneNumber: String? = null
    var contactPerson: String? = null
    var websiteUrl: String? = null
    var about: String? = null
    var bankName: String? = null
    var bankAccountNumber: String? = null
    /**
     * Stays null when the JSON has no verificationStatus; toJson then writes JSON null.
     */
    var verificationStatus: VerificationType? = null

    var wltWallet: OMReference<WltWallet>? = null

    /**
     * Nullable, yet the JSON constructor always sets it to a list, empty when the key is missing.
     * toJson writes a null list as an empty array.
     */
    var drivers: MutableList<OMReference<TpgDriverProfile>>? = mutableListOf()
    var driversCount: Int = 0

    var vehicles: MutableList<OMReference<Vehicle>>? = mutableListOf()
    var vehiclesCount: Int = 0

    var quotations: MutableList<OMReference<TpgQuotation>>? = mutableListOf()
    var quotationsCount: Int = 0

    var bookingsCompletedCount: Int = 0

    var bookmarkedInRequests: MutableList<OMReference<TpgQuotationRequestTransporterBookmark>> = mutableListOf()
    var bookmarkedInRequestsCount: Int = 0

    override var ratings: List<OMReference<SrrRating>> = mutableListOf()
    override var ratingsCount: Int = 0
    override var ratingsAverage: Double = 0.0
    override var ratingsPublishedCount: Int = 0
    override var ratingsPublishedAverage: Double = 0.0
    override var ratingsPublishedCountByStar: MutableMap<Int, Int> = mutableMapOf()

    /**
     * Leaves every field at its default, so registrationNumber is empty and the counts and
     * averages are zero.
     */
    constructor(user: User) : super(user)

    /**
     * Setup stays required until name, address, contact person and phone number are all non-blank
     * (isComplete).
     */
    override fun isSetupRequired(): Boolean = !isComplete

    /**
     * Null strings go out as JSON null, so their keys stay present. A null quotations list or
     * wallet, however, is passed as a Kotlin null, which org.json's put treats as removing the
     * key; the constructor then reads both as missing. The star map becomes a single string such
     * as "5"=>"3", "4"=>"1".
     */
    override fun toJson(): JSONObject = super.toJson()
        .put("registrationNumber", registrationNumber)
        .put("address", address ?: JSONObject.NULL)
        .put("phoneNumber", phoneNumber ?: JSONObject.NULL)
        .put("contactPerson", contactPerson ?: JSONObject.NULL)
        .put("websiteUrl", websiteUrl ?: JSONObject.NULL)
        .put("about", about ?: JSONObject.NULL)
        .put("bankName", bankName ?: JSONObject.NULL)
        .put("bankAccountNumber", bankAccountNumber ?: JSONObject.NULL)
        .put("verificationStatus", verificationStatus?.value ?: JSONObject.NULL)
        .put("drivers", JSONArray().also { arr -> drivers?.forEach { arr.put(it.toJson()) } })
        .put("driversCount", driversCount)
        .put("vehicles", JSONArray().also { arr -> vehicles?.forEach { arr.put(it.toJson()) } })
        .put("vehiclesCount", vehiclesCount)
        .put("quotations", quotations?.let { list -> JSONArray().also { arr -> list.forEach { arr.put(it.toJson()) } } })
        .put("quotationsCount", quotationsCount)
        .put("wltWallet", wltWallet?.toJson())
        .put("bookingsCompletedCount", bookingsCompletedCount)
        .put("bookmarkedInRequests", JSONArray().also { arr -> bookmarkedInRequests.forEach { arr.put(it.toJson()) } })
        .put("bookmarkedInRequestsCount", bookmarkedInRequestsCount)
        .put("ratings", JSONArray().also { arr -> ratings.forEach { arr.put(it.toJson()) } })
        .put("ratingsCount", ratingsCount)
        .put("ratingsAverage", ratingsAverage)
        .put("ratingsPublishedCount", ratingsPublishedCount)
        .put("ratingsPublishedAverage", ratingsPublishedAverage)
        .put("ratingsPublishedCountByStar", ratingsPublishedCountByStar.entries.joinToString(", ") { (k, v) -> "\"$k\"=>\"$v\"" })

    /**
     * Rejects JSON of any other profile type, as named by objectType, with a
     * DeserializationException before any field here is read.
     */
    constructor(json: JSONObject) : super(json) {
        if (objectType != TpgTransporterProfile::class.simpleName)
            throw DeserializationException("Incorrect profile type, expected ${TpgTransporterProfile::class.simpleName} but got $objectType")

        // registrationNumber and the driver, vehicle and quotation counts use get*, so a missing
        // key throws org.json's JSONException. The other counts and averages default to zero.
        registrationNumber = json.getString("registrationNumber")
        address = json.optStringOrNull("address")
        phoneNumber = json.optStringOrNull("phoneNumber")
        contactPerson = json.optStringOrNull("contactPerson")
        websiteUrl = json.optStringOrNull("websiteUrl")
        about = json.optStringOrNull("about")
        bankName = json.optStringOrNull("bankName")
        bankAccountNumber = json.optStringOrNull("bankAccountNumber")
        json.optStringOrNull("verificationStatus")?.let {
            verificationStatus = VerificationType.withValue(it)
        }

        wltWallet = json.optJSONObject("wltWallet")?.let {
            OMReference(it.getString("id").uuidOrThrow, WltWallet::class.java)
        }

        driversCount = json.getInt("driversCount")
        // Entries that aren't JSON objects are skipped, and each kept one must carry an id that
        // uuidOrThrow accepts. A missing array yields an empty list.
        drivers = json.optJSONArray("drivers")?.let { arr ->
            (0 until arr.length()).mapNotNull { (arr.opt(it) as? JSONObject)?.let { o -> OMReference(o.getString("id").uuidOrThrow, TpgDriverProfile::class.java) } }.toMutableList()
        } ?: mutableListOf()

        vehiclesCount = json.getInt("vehiclesCount")
        vehicles = json.optJSONArray("vehicles")?.let { arr ->
            (0 until arr.length()).mapNotNull { (arr.opt(it) as? JSONObject)?.let { o -> OMReference(o.getString("id").uuidOrThrow, Vehicle::class.java) } }.toMutableList()
        } ?: mutableListOf()

        quotationsCount = json.getInt("quotationsCount")
        quotations = json.optJSONArray("quotations")?.let { arr ->
            (0 until arr.length()).mapNotNull { (arr.opt(it) as? JSONObject)?.let { o -> OMReference(o.getString("id").uuidOrThrow, TpgQuotation::class.java) } }.toMutableList()
        } ?: mutableListOf()
        bookingsCompletedCount = json.optInt("bookingsCompletedCount", 0)

        bookmarkedInRequests = json.optJSONArray("bookmarkedInRequests")?.let { arr ->
            (0 until arr.length()).mapNotNull { (arr.opt(it) as? JSONObject)?.let { o -> OMReference(o.getString("id").uuidOrThrow, TpgQuotationRequestTransporterBookmark::class.java) } }.toMutableList()
        } ?: mutableListOf()
        bookmarkedInRequestsCount = json.optInt("bookmarkedInRequestsCount", 0)

        ratings = json.optJSONArray("ratings")?.let { arr ->
            (0 until arr.length()).mapNotNull { (arr.opt(it) as? JSONObject)?.let { o -> OMReference(o.getString("id").uuidOrThrow, SrrRating::class.java) } }.toMutableList()
        } ?: mutableListOf()
        ratingsCount = json.optInt("ratingsCount", 0)
        ratingsAverage = json.optDouble("ratingsAverage", 0.0)
        ratingsPublishedCount = json.optInt("ratingsPublishedCount", 0)
        ratingsPublishedAverage = json.optDouble("ratingsPublishedAverage", 0.0)

        // Stored as `"star"=>"count"` pairs separated by ", "
        ratingsPublishedCountByStar = json.optStringOrNull("ratingsPublishedCountByStar")?.let { mapStr ->
            mapStr.split(", ").mapNotNull { pair ->
                if (!pair.contains("=>")) return@mapNotNull null
                // Splits each pair at "=>" and strips one quote from each end of both sides. A
                // side that isn't an integer becomes 0, and pieces beyond the second are ignored.
                // E.g. "5"=>"3", "4"=>"1" gives {5=3, 4=1}. An empty string has no "=>" and gives
                // an empty map. A repeated star keeps its last count, as toMap does.
                val (k, v) = pair.split("=>").map { it.replace(Regex("^\"|\"$"), "") }
                (k.toIntOrNull() ?: 0) to (v.toIntOrNull() ?: 0)
            }.toMap().toMutableMap()
        } ?: mutableMapOf()
    }

    /**
     * The path the object model's sync support uses for this type.
     */
    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "tpg_transporter_profiles"
    }
}
