/*
 * Models a comment on a quotation request, with its author, its place in a reply thread and
 * summary counters for its replies. A comment is built either locally from a body, a request, an
 * author profile and an optional parent, or from JSON, and toJson writes the same keys back. The
 * local constructor derives level and authorType from the parent and the profile; the JSON
 * constructor keeps relationships as id-only references. publishAt stays null until a successful
 * send stamps it.
 */
package com.melvonix.tpg.domain.communications

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.dateFromIso8601FormatOrNull
import com.melvonix.firmament.serialization.iso8601Format
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.firmament.serialization.putNullable
import com.melvonix.tpg.domain.logistics.TpgQuotationRequest
import com.melvonix.tpg.domain.profiles.TpgCustomerProfile
import com.melvonix.tpg.domain.profiles.TpgProfile
import com.melvonix.tpg.domain.profiles.TpgTransporterProfile
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class TpgComment : DomainObject {
    // --- Model ---
    enum class AuthorType(val rawValue: String) {
        Customer("Customer"),
        Transporter("Transporter"),
        Admin("Admin")
    }

    var body: String?
    var publishAt: Date? = null
    /**
     * Thread depth: 0 for a top-level comment, parent level plus 1 for a reply.
     */
    var level: Int?
    var authorType: AuthorType?
    var replies: MutableList<OMReference<TpgComment>>
    /**
     * These reply counters and the latest-reply summary are only filled from JSON; the local
     * constructor leaves them at their defaults.
     */
    var repliesCount: Int = 0
    var repliesPublishedCount: Int = 0
    var repliesLatestPublishedBody: String? = null
    var repliesLatestPublishedTimestamp: Date? = null

    var quotationRequest: OMReference<TpgQuotationRequest>
    var author: OMReference<TpgProfile>?
    var inReplyTo: OMReference<TpgComment>?

    constructor(
        body: String,
        quotationRequest: TpgQuotationRequest,
        author: TpgProfile,
        inReplyTo: TpgComment? = null
    ) : super(ownerUuid = author.user.id) {
        // level and replies must be set before the branch below, which assigns level again.
        this.level = 0
        this.replies = mutableListOf()
        this.body = body
        this.quotationRequest = OMReference(quotationRequest)
        this.author = OMReference(author)
        if (inReplyTo != null) {
            this.inReplyTo = OMReference(inReplyTo)
            // A parent with null level counts as 0, so its reply gets level 1; a reply to a
            // level-2 comment gets level 3.
            this.level = (inReplyTo.level ?: 0) + 1
        } else {
            this.inReplyTo = null
            this.level = 0
        }

        // Admin is never chosen here; any profile that is neither transporter nor customer leaves
        // authorType null.
        this.authorType = when (author) {
            is TpgTransporterProfile -> AuthorType.Transporter
            is TpgCustomerProfile -> AuthorType.Customer
            else -> null
        }
    }

    // --- Serialization ---
    constructor(json: JSONObject) : super(json) {
        this.level = 0
        this.replies = mutableListOf()

        // Missing or null keys give null or default values, apart from the required
        // quotationRequest below.
        this.body = json.optStringOrNull("body")
        this.publishAt = json.optStringOrNull("publishAt")?.dateFromIso8601FormatOrNull
        this.level = json.optInt("level", 0)

        val authorTypeRaw = json.optStringOrNull("authorType")
        // An unknown or missing authorType string yields null instead of failing.
        this.authorType = authorTypeRaw?.let { raw -> AuthorType.values().find { it.rawValue == raw } }

        val authorJson = json.optJSONObject("author")
        this.author = authorJson?.let {
            // If an author object is present, it must carry an id, or the constructor fails.
            val authorId = it.getString("id").uuidOrThrow
            OMReference(authorId, TpgProfile::class.java)
        }

        val inReplyToJson = json.optJSONObject("inReplyTo")
        this.inReplyTo = inReplyToJson?.let {
            val replyToId = it.getString("id").uuidOrThrow
            OMReference(replyToId, TpgComment::class.java)
        }

        this.repliesCount = json.optInt("repliesCount", 0)
        this.repliesPublishedCount = json.optInt("repliesPublishedCount", 0)
        val repliesJsonArray = json.optJSONArray("replies")
        // Replies are rebuilt as id-only references, and a missing array gives an empty list.
        this.replies = repliesJsonArray?.let { array ->
            val size = array.length()
            buildList(size) {
                for (i in 0 until size) {
                    // Entries that are not JSON objects are skipped; object entries without an id
                    // make getString throw.
                    val replyJson = array.opt(i) as? JSONObject
                    val replyId = replyJson?.let { it.getString("id").uuidOrThrow }
                    val replyRef = replyId?.let { OMReference(it, TpgComment::class.java) }
                    if (replyRef != null) {
                        add(replyRef)
                    }
                }
            }.toMutableList()
        } ?: mutableListOf()
        this.repliesLatestPublishedBody = json.optStringOrNull("repliesLatestPublishedBody")
        this.repliesLatestPublishedTimestamp =
            json.optStringOrNull("repliesLatestPublishedTimestamp")?.dateFromIso8601FormatOrNull

        // quotationRequest is required: a missing object or id throws JSONException.
        val quotationRequestId = json.getJSONObject("quotationRequest").getString("id").uuidOrThrow
        this.quotationRequest = OMReference(quotationRequestId, TpgQuotationRequest::class.java)
    }

    /**
     * Writes over the superclass JSON, storing a null body or publishAt as explicit JSON null.
     */
    override fun toJson(): JSONObject {
        val json = super.toJson()

        // Attributes
        json.put("body", body ?: JSONObject.NULL)
        json.put("publishAt", publishAt?.iso8601Format ?: JSONObject.NULL)
        json.put("level", level)
        json.putNullable("authorType", authorType?.rawValue)

        // Relationships
        json.put("author", author?.toJson())
        json.put("inReplyTo", inReplyTo?.toJson())
        json.put("replies", JSONArray().apply {
            replies.forEach { put(it.toJson()) }
        })
        json.put("repliesCount", repliesCount)
        json.put("repliesPublishedCount", repliesPublishedCount)
        json.putNullable("repliesLatestPublishedBody", repliesLatestPublishedBody)
        json.putNullable("repliesLatestPublishedTimestamp", repliesLatestPublishedTimestamp?.iso8601Format)
        json.put("quotationRequest", quotationRequest.toJson())

        return json
    }

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        /**
         * Sync path string that the universe protocol uses for comments.
         */
        override val path: String = "tpg_comments"
    }
}
