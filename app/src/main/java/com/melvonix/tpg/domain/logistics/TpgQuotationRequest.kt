/*
 * Models a customer's request for delivery quotations as a synchronised domain object, built
 * either fresh from a customer profile or from JSON. The profile constructor derives a title, a
 * pending status, pickup and dropoff windows and three deadlines from settings. The JSON
 * constructor reads every field back, and toJson writes the same keys, so the two form a round
 * trip. Related objects are kept as OMReference values made from each nested object's id.
 * Aggregate counters are stored as received and are not recomputed from the lists.
 */
package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.domain.startOfDay
import com.melvonix.firmament.identity.phoneIdentity
import com.melvonix.firmament.json.optDoubleOrNull
import com.melvonix.firmament.json.optIntOrNull
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.dateFromIso8601FormatOrNull
import com.melvonix.firmament.serialization.iso8601Format
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.firmament.serialization.putNullable
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.domain.SettingsExtensions
import com.melvonix.tpg.domain.byOffsetting
import com.melvonix.tpg.domain.communications.TpgComment
import com.melvonix.tpg.domain.merchantable.TpgOrder
import com.melvonix.tpg.domain.messaging.TpgQuotationRequestBroadcast
import com.melvonix.tpg.domain.profiles.TpgCustomerProfile
import com.melvonix.tpg.packages.categories.CatCategory
import com.melvonix.tpg.packages.categories.Categorizable

import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements Categorizable through the categories, categoryCount and categorySet fields at the end
 * of the property list.
 */
class TpgQuotationRequest: DomainObject, Categorizable {

    // region Properties and State

    // QuotationRequest properties
    var requestType: RequestType = RequestType.SCHEDULED
    /**
     * Null when the JSON lacks the key or holds a value withValue does not recognise; the profile
     * constructor sets Pending.
     */
    var quotationRequestStatus: QuotationRequestStatus? = null
    /**
     * Stays null unless the JSON carries budgetInCents; the profile constructor leaves it unset.
     */
    var budgetInCents: Int? = null
    var urgency: String? = null
    var categoryTitle: String? = null
    var subcategoryTitle: String? = null
    /**
     * The profile constructor sets this to createdAt plus the decision period chosen by request
     * type.
     */
    var expireAt: Date? = null
    var archivedAt: Date? = null

    // Pickup and dropoff date windows
    var pickupDateBegin: Date? = null
    var dropoffDateBegin: Date? = null
    var pickupDateUntil: Date? = null
    var dropoffDateUntil: Date? = null
    /**
     * Like expireAt, this and quotationPeriodEndAt are offsets from createdAt set once in the
     * profile constructor and never adjusted afterwards in this class.
     */
    var clarificationPeriodEndAt: Date? = null
    var quotationPeriodEndAt: Date? = null

    // Recipient details
    var recipientName: String? = null
    var recipientPhone: String? = null
    var recipientEmail: String? = null
    var recipientUnitNumber: String? = null

    // Sender details
    var senderName: String? = null
    var senderPhone: String? = null
    var senderEmail: String? = null
    var senderUnitNumber: String? = null

    // Route info
    var routePolyline: String? = null
    /**
     * Defaults to 0 rather than null, both here and when the JSON lacks the key, and toJson always
     * writes it.
     */
    var distanceInMetres: Int = 0

    // Insurance info
    var insuranceCategoryType: String? = null
    var insuranceCoverageCents: Int? = null
    var insurancePremiumRate: Double? = null
    var insurancePremiumCents: Int? = null

    // QuotationRequested By
    var profile: OMReference<TpgCustomerProfile>? = null

    // Related Objects
    var order: OMReference<TpgOrder>? = null
    var booking: OMReference<TpgBooking>? = null
    var item: OMReference<TpgItem>? = null
    var fromAddress: OMReference<Address>? = null
    var toAddress: OMReference<Address>? = null

    // QuotationRequest links
    var quotations: MutableList<OMReference<TpgQuotation>> = ArrayList()
    /**
     * These counts and price bounds are kept as received from JSON and are never derived from
     * quotations, so quotationsCount need not equal quotations.size.
     */
    var quotationsCount: Int = 0
    var quotationsValidCount: Int = 0
    /**
     * Null when absent; the JSON reader also turns a stored -1 into null.
     */
    var quotationsValidMinPriceInCents: Int? = null
    var quotationsValidMaxPriceInCents: Int? = null

    // QuotationRequest broadcasts
    var quotationBroadcasts: MutableList<OMReference<TpgQuotationRequestBroadcast>> = ArrayList()
    var quotationBroadcastsCount: Int = 0
    /**
     * Declared nullable, though both constructors assign a list; toJson writes an empty array when
     * it is null.
     */
    var comments: MutableList<OMReference<TpgComment>>? = ArrayList()
    var commentsCount: Int = 0
    var commentsPublishedCount: Int = 0
    var commentsPublishedRootCount: Int = 0

    var transporterBookmarks: MutableList<OMReference<TpgQuotationRequestTransporterBookmark>> = ArrayList()
    var transporterBookmarksCount: Int = 0

    /**
     * Categorizable members, filled from the categories, categoryCount and categorySet keys of the
     * JSON.
     */
    override var categories: MutableList<OMReference<CatCategory>> = ArrayList()
    override var categoryCount: Int = 0
    override var categorySet: MutableList<String> = ArrayList()

    //endregion

    companion object: OMObjectProtocol.UniverseSyncSupporting {
        // Path string required by OMObjectProtocol.UniverseSyncSupporting for this type.
        override val path = "tpg_quotation_requests"
    }

    /**
     * Closed set of request states, each identified by the uppercase string stored in JSON.
     */
    sealed class QuotationRequestStatus(val value: String) : Comparable<QuotationRequestStatus> {
        companion object {
            /**
             * Exact, case-sensitive match against the three values, so an input such as lowercase
             * pending gives null.
             */
            fun withValue(value: String): QuotationRequestStatus? {
                return when (value) {
                    Pending.value -> Pending
                    Booked.value -> Booked
                    Cancelled.value -> Cancelled
                    else -> null
                }
            }
        }
        override operator fun compareTo(other: QuotationRequestStatus) = 0
        /**
         * Equality compares only the value strings.
         */
        override fun equals(other: Any?) = (other as? QuotationRequestStatus)?.value == value
        override fun toString() = value

        object Pending : QuotationRequestStatus("PENDING")
        object Booked : QuotationRequestStatus("BOOKED")
        object Cancelled : QuotationRequestStatus("CANCELLED")
    }

    /**
     * value is the form stored in JSON; title is a readable label for the type.
     */
    enum class RequestType(val value: String, val title: String) {
        SCHEDULED("SCHEDULED", "Scheduled Enquiry"),
        QUICK_DEAL("QUICK_DEAL", "Quick Deals Enquiry");

        companion object {
            /**
             * An unknown string gives null, which the JSON constructor replaces with SCHEDULED.
             */
            fun withValue(value: String): RequestType? {
                return when (value) {
                    SCHEDULED.value -> SCHEDULED
                    QUICK_DEAL.value -> QUICK_DEAL
                    else -> null
                }
            }
        }
    }

    //region DomainObject Lifecycle

    constructor(
        profile: TpgCustomerProfile,
        requestType: RequestType = RequestType.SCHEDULED
    ) : super(ownerUuid = profile.user.id) {
        // Ownership goes to profile.user.id through the super call, while the title below uses the
        // phone of the currently signed-in user, not of this profile.
        this.profile = OMReference(profile)
        // The title joins ADR, the last four characters of the current user's phone identifier, QD
        // for quick deals, and the last dash-separated segment of this object's id, all
        // uppercased. For example, an identifier ending 5678 and an id ending -3f2a9c1b7e4d give
        // ADR-5678-QD-3F2A9C1B7E4D. The identifier must have at least four characters for
        // substring to succeed.
        this.title = when(requestType) {
            RequestType.QUICK_DEAL -> "ADR-${(OMUniverse.shared().currentUser?.user?.phoneIdentity?.identifier)?.let { it.substring(it.length - 4) }}-QD-${this.id.toString().split("-").last()}".uppercase()
            else -> "ADR-${(OMUniverse.shared().currentUser?.user?.phoneIdentity?.identifier)?.let { it.substring(it.length - 4) }}-${this.id.toString().split("-").last()}".uppercase()
        }
        // The slug copies the finished title, so it has the same uppercase form.
        this.slug = this.title

        this.requestType = requestType
        quotationRequestStatus = QuotationRequestStatus.Pending
        // Both windows open at the start of today. The until dates are offset from that midnight
        // by DELIVERY_INTERVAL_DAYS and stay null when the setting has no integer value. With a
        // setting of 3, both until dates land three days after today's midnight.
        pickupDateBegin = Date().startOfDay()
        dropoffDateBegin = Date().startOfDay()
        pickupDateUntil = SettingsExtensions.DELIVERY_INTERVAL_DAYS.optIntValue?.let { pickupDateBegin?.byOffsetting(days = it) }
        dropoffDateUntil = SettingsExtensions.DELIVERY_INTERVAL_DAYS.optIntValue?.let { dropoffDateBegin?.byOffsetting(days = it) }

        // Declared without values, so the exhaustive when must assign all three in each branch
        // before they are read.
        val clarificationMins: Int
        val quotationPeriodMins: Int
        val decisionMins: Int

        when(requestType) {
            RequestType.SCHEDULED -> {
                // Defaults for scheduled requests when a setting is missing: 900 minutes to
                // clarify, 960 to quote and 960 to decide.
                clarificationMins = SettingsExtensions.QUOTATION_REQUEST_CLARIFICATION_MINS.optIntValue ?: (15*60)
                quotationPeriodMins = SettingsExtensions.QUOTATION_REQUEST_QUOTATION_PERIOD_MINS.optIntValue ?: (16*60)
                decisionMins = SettingsExtensions.QUOTATION_REQUEST_DECISION_MINS.optIntValue ?: (16*60)
            }
            RequestType.QUICK_DEAL -> {
                // Quick deals default to 60 minutes for each period, so all three deadlines
                // coincide unless the settings differ.
                clarificationMins = SettingsExtensions.QUOTATION_REQUEST_QUICK_DEALS_CLARIFICATION_MINS.optIntValue ?: 60
                quotationPeriodMins = SettingsExtensions.QUOTATION_REQUEST_QUICK_DEALS_QUOTATION_PERIOD_MINS.optIntValue ?: 60
                decisionMins = SettingsExtensions.QUOTATION_REQUEST_QUICK_DEALS_DECISION_MINS.optIntValue ?: 60
            }
        }

        // Each deadline is measured from createdAt, not from the previous deadline. A scheduled
        // request created at 09:00 with the defaults ends clarification at 00:00, and quotations
        // and expiry at 01:00, on the next day.
        clarificationPeriodEndAt = createdAt.byOffsetting(minutes = clarificationMins)
        quotationPeriodEndAt = createdAt.byOffsetting(minutes = quotationPeriodMins)
        expireAt = createdAt.byOffsetting(minutes = decisionMins)
    }

    /**
     * Rebuilds a request from a JSON object with the keys toJson writes; the superclass reads the
     * shared DomainObject fields first.
     */
    constructor(json: JSONObject) : super(json) {
        // An unrecognised status leaves the field null, whereas a missing or unrecognised
        // requestType falls back to SCHEDULED.
        quotationRequestStatus = json.optStringOrNull("quotationRequestStatus")?.let { QuotationRequestStatus.withValue(it) }
        requestType = json.optStringOrNull("requestType")?.let { RequestType.withValue(it) } ?: RequestType.SCHEDULED
        budgetInCents = json.optIntOrNull("budgetInCents")
        urgency = json.optStringOrNull("urgency")
        categoryTitle = json.optStringOrNull("categoryTitle")
        subcategoryTitle = json.optStringOrNull("subcategoryTitle")
        // Dates are read as strings and parsed with dateFromIso8601FormatOrNull, the reader paired
        // with the iso8601Format used by toJson.
        expireAt = json.optString("expireAt").dateFromIso8601FormatOrNull
        archivedAt = json.optString("archivedAt").dateFromIso8601FormatOrNull
        clarificationPeriodEndAt = json.optString("clarificationPeriodEndAt").dateFromIso8601FormatOrNull
        quotationPeriodEndAt = json.optString("quotationPeriodEndAt").dateFromIso8601FormatOrNull
        dropoffDateBegin = json.optString("dropoffDateBegin").dateFromIso8601FormatOrNull
        dropoffDateUntil = json.optString("dropoffDateUntil").dateFromIso8601FormatOrNull
        pickupDateBegin = json.optString("pickupDateBegin").dateFromIso8601FormatOrNull
        pickupDateUntil = json.optString("pickupDateUntil").dateFromIso8601FormatOrNull

        // Recipient details
        recipientName = json.optStringOrNull("recipientName")
        recipientPhone = json.optStringOrNull("recipientPhone")
        recipientEmail = json.optStringOrNull("recipientEmail")
        recipientUnitNumber = json.optStringOrNull("recipientUnitNumber")

        // Sender details
        senderName = json.optStringOrNull("senderName")
        senderPhone = json.optStringOrNull("senderPhone")
        senderEmail = json.optStringOrNull("senderEmail")
        senderUnitNumber = json.optStringOrNull("senderUnitNumber")

        // Route info
        routePolyline = json.optStringOrNull("routePolyline")
        distanceInMetres = json.optInt("distanceInMetres", 0)

        // Insurance info
        insuranceCategoryType = json.optStringOrNull("insuranceCategoryType")
        insuranceCoverageCents = json.optIntOrNull("insuranceCoverageCents")
        insurancePremiumRate = json.optDoubleOrNull("insurancePremiumRate")
        insurancePremiumCents = json.optIntOrNull("insurancePremiumCents")

        // Relationship fields
        order = json.optJSONObject("order")?.let { OMReference<TpgOrder>(it.getString("id").uuidOrThrow, TpgOrder::class.java) }
        booking = json.optJSONObject("booking")?.let { OMReference<TpgBooking>(it.getString("id").uuidOrThrow, TpgBooking::class.java) }
        profile = json.optJSONObject("profile")?.let { OMReference<TpgCustomerProfile>(it.getString("id").uuidOrThrow, TpgCustomerProfile::class.java) }
        item = json.optJSONObject("item")?.let { OMReference<TpgItem>(it.getString("id").uuidOrThrow, TpgItem::class.java) }
        fromAddress = json.optJSONObject("fromAddress")?.let { OMReference<Address>(it.getString("id").uuidOrThrow, Address::class.java) }
        toAddress = json.optJSONObject("toAddress")?.let { OMReference<Address>(it.getString("id").uuidOrThrow, Address::class.java) }
        // Entries that are null or not JSON objects are skipped, so the list can be shorter than
        // the array, and a missing array gives an empty list. Broadcasts, comments, bookmarks and
        // categories below follow the same pattern.
        quotations = json.optJSONArray("quotations")
            ?.let { quotationsJsonArray ->
                val list = ArrayList<OMReference<TpgQuotation>>()
                for (index in 0 until quotationsJsonArray.length()) {
                    quotationsJsonArray.opt(index)
                        ?.let { it as? JSONObject }
                        ?.let { list.add(OMReference<TpgQuotation>(it.getString("id").uuidOrThrow, TpgQuotation::class.java)) }
                }
                list
            } ?: ArrayList()
        // Counts are read separately from the arrays above and default to 0 when absent.
        quotationsCount = json.optInt("quotationsCount", 0)
        quotationsValidCount = json.optInt("quotationsValidCount", 0)
        // -1 is the absent marker here: a missing key or a stored -1 both become null.
        quotationsValidMinPriceInCents = json.optInt("quotationsValidMinPriceInCents", -1).takeIf { it != -1 }
        quotationsValidMaxPriceInCents = json.optInt("quotationsValidMaxPriceInCents", -1).takeIf { it != -1 }

        quotationBroadcasts = json.optJSONArray("quotationBroadcasts")
            ?.let { broadcastsJsonArray ->
                val list = ArrayList<OMReference<TpgQuotationRequestBroadcast>>()
                for (index in 0 until broadcastsJsonArray.length()) {
                    broadcastsJsonArray.opt(index)
                        ?.let { it as? JSONObject }
                        ?.let { list.add(OMReference<TpgQuotationRequestBroadcast>(it.getString("id").uuidOrThrow, TpgQuotationRequestBroadcast::class.java)) }
                }
                list
            } ?: ArrayList()
        quotationBroadcastsCount = json.optInt("quotationBroadcastsCount", 0)
        comments = json.optJSONArray("comments")
            ?.let { commentsJsonArray ->
                val list = ArrayList<OMReference<TpgComment>>()
                for (index in 0 until commentsJsonArray.length()) {
                    commentsJsonArray.opt(index)
                        ?.let { it as? JSONObject }
                        ?.let { list.add(OMReference<TpgComment>(it.getString("id").uuidOrThrow, TpgComment::class.java)) }
                }
                list
            } ?: ArrayList()
        commentsCount = json.optInt("commentsCount", 0)
        commentsPublishedCount = json.optInt("commentsPublishedCount", 0)
        commentsPublishedRootCount = json.optInt("commentsPublishedRootCount", 0)
        transporterBookmarks = json.optJSONArray("transporterBookmarks")
            ?.let { bookmarksJsonArray ->
                val list = ArrayList<OMReference<TpgQuotationRequestTransporterBookmark>>()
                for (index in 0 until bookmarksJsonArray.length()) {
                    bookmarksJsonArray.opt(index)
                        ?.let { it as? JSONObject }
                        ?.let { list.add(OMReference<TpgQuotationRequestTransporterBookmark>(it.getString("id").uuidOrThrow, TpgQuotationRequestTransporterBookmark::class.java)) }
                }
                list
            } ?: ArrayList()
        // optIntOrNull with a 0 fallback gives the same result for a missing key as the optInt
        // calls used for the other counters.
        transporterBookmarksCount = json.optIntOrNull("transporterBookmarksCount") ?: 0

        categories = json.optJSONArray("categories")
            ?.let { jsonArray ->
                val list = ArrayList<OMReference<CatCategory>>()
                for (index in 0 until jsonArray.length()) {
                    jsonArray.opt(index)
                        ?.let { it as? JSONObject }
                        ?.let { list.add(OMReference<CatCategory>(it.getString("id").uuidOrThrow, CatCategory::class.java)) }
                }
                list
            } ?: ArrayList()
        categoryCount = json.optInt("categoryCount",0)
        // JSON nulls in categorySet are skipped; every other entry is read with getString.
        categorySet = json.optJSONArray("categorySet")?.let { jsonArray ->
            val list = mutableListOf<String>()
            for (index in 0 until jsonArray.length()) {
                if(!jsonArray.isNull(index)) {
                    jsonArray.getString(index)?.let { list.add(it) }
                }
            }
            list
        } ?: mutableListOf()
    }

    /**
     * Writes every field on top of the DomainObject JSON, under the keys the JSON constructor
     * reads. References go through their own toJson, and each list is always written, even when
     * empty.
     */
    override fun toJson(): JSONObject {
        // putNullable is used for values that can be null. distanceInMetres, the counters and the
        // arrays use plain put because none of them can be null at this point.
        return super.toJson()
            .putNullable("quotationRequestStatus", quotationRequestStatus?.value)
            .putNullable("requestType", requestType.value)
            .putNullable("budgetInCents", budgetInCents)
            .putNullable("urgency", urgency)
            .putNullable("categoryTitle", categoryTitle)
            .putNullable("subcategoryTitle", subcategoryTitle)
            .putNullable("expireAt", expireAt?.let { it.iso8601Format })
            .putNullable("archivedAt", archivedAt?.let { it.iso8601Format })
            .putNullable("clarificationPeriodEndAt", clarificationPeriodEndAt?.let { it.iso8601Format })
            .putNullable("quotationPeriodEndAt", quotationPeriodEndAt?.let { it.iso8601Format })
            .putNullable("dropoffDateBegin", dropoffDateBegin?.let { it.iso8601Format })
            .putNullable("dropoffDateUntil", dropoffDateUntil?.let { it.iso8601Format })
            .putNullable("pickupDateBegin", pickupDateBegin?.let { it.iso8601Format })
            .putNullable("pickupDateUntil", pickupDateUntil?.let { it.iso8601Format })
            // Recipient details
            .putNullable("recipientName", recipientName)
            .putNullable("recipientPhone", recipientPhone)
            .putNullable("recipientEmail", recipientEmail)
            .putNullable("recipientUnitNumber", recipientUnitNumber)
            // Sender details
            .putNullable("senderName", senderName)
            .putNullable("senderPhone", senderPhone)
            .putNullable("senderEmail", senderEmail)
            .putNullable("senderUnitNumber", senderUnitNumber)
            // Route info
            .putNullable("routePolyline", routePolyline)
            .put("distanceInMetres", distanceInMetres)
            // Insurance info
            .putNullable("insuranceCategoryType", insuranceCategoryType)
            .putNullable("insuranceCoverageCents", insuranceCoverageCents)
            .putNullable("insurancePremiumRate", insurancePremiumRate)
            .putNullable("insurancePremiumCents", insurancePremiumCents)
            // Relationship fields
            .putNullable("order", order?.toJson())
            .putNullable("booking", booking?.toJson())
            .putNullable("profile", profile?.toJson())
            .putNullable("item", item?.toJson())
            .putNullable("fromAddress", fromAddress?.toJson())
            .putNullable("toAddress", toAddress?.toJson())
            .put("quotations", JSONArray().also { arr -> quotations.forEach { arr.put(it.toJson()) } })
            .put("quotationsValidCount", quotationsValidCount)
            .put("quotationsCount", quotationsCount)
            .putNullable("quotationsValidMinPriceInCents", quotationsValidMinPriceInCents)
            .putNullable("quotationsValidMaxPriceInCents", quotationsValidMaxPriceInCents)
            .put("quotationBroadcasts", JSONArray().also { arr -> quotationBroadcasts.forEach { arr.put(it.toJson()) } })
            .put("comments", JSONArray().also { arr -> comments?.forEach { arr.put(it.toJson()) } })
            .put("commentsCount", commentsCount)
            .put("commentsPublishedCount", commentsPublishedCount)
            .put("commentsPublishedRootCount", commentsPublishedRootCount)
            .put("transporterBookmarks", JSONArray().also { arr -> transporterBookmarks.forEach { arr.put(it.toJson()) } })
            .put("transporterBookmarksCount", transporterBookmarksCount)
            .put("categories", JSONArray().also { arr -> categories.forEach { arr.put(it.toJson()) } })
            .put("categoryCount", categoryCount)
            .put("categorySet", JSONArray(categorySet))
    }

    //endregion
}
