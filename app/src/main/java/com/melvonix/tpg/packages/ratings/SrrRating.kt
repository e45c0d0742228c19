/*
 * Models a rating record: an overall score, review, report and response texts, up to five numeric
 * subratings with a list of type strings, an optional unpublish date, and references to the rated
 * subject, the submitter and discovery list sections. A record is built either from a profile, a
 * rateable and a score, or from JSON. toJson writes back the keys that the JSON constructor reads,
 * on top of the base object's own fields, so a new field has to be added to both. The companion
 * object gives the sync path for these records.
 */
package com.melvonix.tpg.packages.ratings

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.json.optArrayOrNull
import com.melvonix.firmament.json.optDoubleOrNull
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.dateFromIso8601FormatOrNull
import com.melvonix.firmament.serialization.iso8601Format
import com.melvonix.firmament.serialization.putNullable
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.tpg.domain.profiles.TpgProfile
import com.melvonix.tpg.packages.discovery.DcvListSection
import com.melvonix.tpg.packages.discovery.Discoverable
import java.util.Date
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

@Suppress("unused")
open class SrrRating : DomainObject, Discoverable {
    var subratingTypes: MutableList<String> = mutableListOf()
    override var listSections: List<OMReference<DcvListSection>> = mutableListOf()
    override var listSectionCount: Int = 0

    /**
     * Nullable values go through putNullable. Subject always goes through put, because the field
     * cannot be null. Each list section reference is serialized with its own toJson into a new
     * array.
     */
    override fun toJson(): JSONObject {
        return super.toJson()
            .putNullable("overall", overall)
            .putNullable("review", review)
            .putNullable("report", report)
            .putNullable("response", response)
            .put("subratingTypes", JSONArray(subratingTypes))
            .putNullable("subrating1", subrating1)
            .putNullable("subrating2", subrating2)
            .putNullable("subrating3", subrating3)
            .putNullable("subrating4", subrating4)
            .putNullable("subrating5", subrating5)
            .putNullable("unpublishAt", unpublishAt?.let { it.iso8601Format })
            .put("subject", subject.toJson())
            .putNullable("submitter", submitter?.toJson())
            .put("listSections", JSONArray().apply { listSections.forEach { put(it.toJson()) } })
            .put("listSectionCount", listSectionCount)
    }

    var overall: Double? = null
    var review: String? = null
    var report: String? = null
    var response: String? = null

    var subrating1: Double? = null
    var subrating2: Double? = null
    var subrating3: Double? = null
    var subrating4: Double? = null
    var subrating5: Double? = null

    var unpublishAt: Date? = null

    var submitter: OMReference<TpgProfile>? = null
    var subject: OMReference<ConcreteRateable>

    /**
     * The owner is set to the submitter's user id. The subject is kept only by id and is always
     * typed as ConcreteRateable, whatever Rateable subtype is passed in.
     */
    constructor(submitter: TpgProfile, subject: Rateable, overallRating: Double): super(ownerUuid = submitter.user.id) {
        this.submitter = OMReference(submitter)
        this.subject = OMReference(subject.id, ConcreteRateable::class.java)
        this.overall = overallRating
    }

    constructor(json: JSONObject): super(json) {
        overall = json.optDoubleOrNull("overall")
        review = json.optStringOrNull("review")
        report = json.optStringOrNull("report")
        response = json.optStringOrNull("response")
        // Null entries in the array are skipped
        subratingTypes = json.optArrayOrNull("subratingTypes")?.let { array ->
            val types = mutableListOf<String>()
            for (i in 0 until array.length()) {
                if (!array.isNull(i)) types.add(array.getString(i))
            }
            types
        }?.toList()?.toMutableList() ?: mutableListOf()

        subrating1 = json.optDoubleOrNull("subrating1")
        subrating2 = json.optDoubleOrNull("subrating2")
        subrating3 = json.optDoubleOrNull("subrating3")
        subrating4 = json.optDoubleOrNull("subrating4")
        subrating5 = json.optDoubleOrNull("subrating5")

        // If the key is absent, unpublishAt stays null.
        unpublishAt = json.optStringOrNull("unpublishAt")?.let { it.dateFromIso8601FormatOrNull }

        // Subject is required: a missing subject object or id makes getJSONObject or getString
        // throw a JSONException. Submitter, by contrast, is optional.
        subject = OMReference(json.getJSONObject("subject").getString("id").uuidOrThrow, ConcreteRateable::class.java)

        // An invalid submitter id leaves the submitter unset
        submitter = json.optJSONObject("submitter")?.optStringOrNull("id")?.let {
            try {
                OMReference(UUID.fromString(it), TpgProfile::class.java)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
        // Entries that are not JSON objects are dropped. An object entry without an id makes
        // getString throw. For example, the array [{"id":…}, 5, null] yields a single reference.
        listSections = json.optJSONArray("listSections")?.let { array ->
            (0 until array.length()).mapNotNull { i -> (array.opt(i) as? JSONObject)?.let { OMReference(it.getString("id").uuidOrThrow, DcvListSection::class.java) } }
        }?.toTypedArray()?.toMutableList() ?: mutableListOf()

        // The count is read on its own and falls back to 0 when absent; it is not derived from the
        // size of listSections.
        listSectionCount = json.optInt("listSectionCount", 0)
    }

    companion object: OMObjectProtocol.UniverseSyncSupporting {
        override val path = "srr_ratings"
    }
}
