/*
 * A category domain object that can be built from in-memory values or from a JSON object, and
 * written back to JSON by toJson. Related objects (icon, parent, subcategories, subjects, list
 * sections) are held as OMReference values. The value constructor builds these from objects, and
 * the JSON constructor builds them from UUID ids. Each count field is stored and read on its own
 * and is never computed from a list size here. The companion object supplies the path required by
 * OMObjectProtocol.UniverseSyncSupporting.
 */
package com.melvonix.tpg.packages.categories

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.json.optArrayOrNull
import com.melvonix.firmament.json.optIntOrNull
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.dateFromIso8601FormatOrNull
import com.melvonix.firmament.serialization.iso8601Format
import com.melvonix.firmament.serialization.putNullable
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.tpg.packages.Publishable
import com.melvonix.tpg.packages.Sequenceable
import com.melvonix.tpg.packages.discovery.DcvListSection
import com.melvonix.tpg.packages.discovery.Discoverable
import com.melvonix.tpg.packages.genimage.GenImage

import java.util.Date
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class CatCategory : DomainObject, Publishable, Sequenceable, Discoverable {

    /**
     * The JSON form uses the enum name, written with name and read with valueOf, so any
     * categoryType value other than "ENQUIRY" makes the JSON constructor throw
     * IllegalArgumentException.
     */
    enum class CategoryType (val rawValue: String) {
        ENQUIRY("ENQUIRY")
    }

    var categoryParentPath: MutableList<String> = mutableListOf()

    var categoryType: CategoryType = CategoryType.ENQUIRY

    var summary: String? = null

    var depth: Int = 0

    var isOtherOption: Boolean = false

    var icon: OMReference<GenImage>? = null

    var parentCategory: OMReference<CatCategory>? = null

    var subcategories: MutableList<OMReference<CatCategory>> = mutableListOf()

    /**
     * Kept apart from subcategories.size. It is set only from JSON or by callers, so the value
     * constructor leaves it at 0 even if references are added later.
     */
    var subcategoriesCount: Int = 0

    var subjects: MutableList<OMReference<ConcreteCategorizable>> = mutableListOf()

    var subjectCount: Int = 0

    override var publishAt: Date? = null

    override var unpublishAt: Date? = null

    override var sequence: Int? = null

    override var listSections: List<OMReference<DcvListSection>> = mutableListOf()

    override var listSectionCount: Int = 0

    /**
     * Value constructor: icon and parentCategory are wrapped in an OMReference only when non-null,
     * so passing null leaves the property null. Subcategories, subjects and list sections start
     * empty, and their counts start at 0.
     */
    constructor (
        categoryType: CategoryType = CategoryType.ENQUIRY,
        categoryParentPath: MutableList<String> = mutableListOf(),
        summary: String? = null,
        depth: Int = 0,
        isOtherOption: Boolean = false,
        icon: GenImage? = null,
        parentCategory: CatCategory? = null
    ) : super() {
        this.categoryType = categoryType
        // Assignment keeps the caller's list object itself, so later changes the caller makes to
        // that list show up in this category.
        this.categoryParentPath = categoryParentPath
        this.summary = summary
        this.depth = depth
        this.isOtherOption = isOtherOption
        if (icon != null) {
            this.icon = OMReference(icon)
        }
        if (parentCategory != null) {
            this.parentCategory = OMReference(parentCategory)
        }
    }

    /**
     * JSON constructor: the base class reads its own part of json first. categoryType is the only
     * required key here, because getString throws JSONException when it is absent. Every other
     * field falls back to a default or to null.
     */
    constructor (json: JSONObject) : super(json) {

        // Null entries are dropped before mapping, so ["a", null, "b"] gives [a, b]. A missing or
        // non-array key gives an empty list.
        this.categoryParentPath = json.optArrayOrNull("categoryParentPath")?.let {
            array -> (0 until array.length()).filter {
                i -> !array.isNull(i)
            }.map {
                i -> array.getString(i)
            }.toMutableList()
        }?: mutableListOf()

        this.categoryType = CategoryType.valueOf(json.getString("categoryType"))

        this.summary = json.optStringOrNull("summary")

        this.depth = json.optInt("depth", 0)

        this.isOtherOption = json.optBoolean("isOtherOption", false)

        // Lenient parsing: a missing icon object, a missing id, or an id that UUID.fromString
        // rejects all leave icon null instead of throwing.
        val iconRef = json.optJSONObject("icon")
        iconRef?.let {
            icon -> icon.optStringOrNull("id")?.let {
                val omId = try {
                    UUID.fromString(it)
                } catch (e: IllegalArgumentException) {
                    null
                }
                omId?.let {
                    id -> this.icon = OMReference(id, GenImage::class.java)
                }
            }
        }

        // Same lenient rule as icon. A malformed parent id is ignored, and parentCategory stays
        // null.
        val parentCategoryRef = json.optJSONObject("parentCategory")
        parentCategoryRef?.let {
                category -> category.optStringOrNull("id")?.let {
            val omId = try {
                UUID.fromString(it)
            } catch (e: IllegalArgumentException) {
                null
            }
            omId?.let {
                id -> this.parentCategory = OMReference(id, CatCategory::class.java)
            }
        }
        }

        // Stricter than icon and parent: entries that are not JSONObjects are skipped by
        // mapNotNull, but an object entry without "id" makes getString throw JSONException and
        // aborts the whole constructor.
        this.subcategories = json.optJSONArray("subcategories")?.let {
            array -> (0 until array.length()).mapNotNull {
                i -> (array.opt(i) as? JSONObject)?.let {
                    subcategoryRef -> OMReference(subcategoryRef.getString("id").uuidOrThrow, CatCategory::class.java)
                }
            }.toMutableList()
        }?: mutableListOf()

        this.subcategoriesCount = json.optInt("subcategoriesCount", 0)

        // Subjects follow the same rules as subcategories, with references typed to
        // ConcreteCategorizable.
        this.subjects = json.optJSONArray("subjects")?.let {
            array -> (0 until array.length()).mapNotNull {
                i -> (array.opt(i) as? JSONObject)?.let {
                    subjectRef -> OMReference(subjectRef.getString("id").uuidOrThrow, ConcreteCategorizable::class.java)
                }
            }.toMutableList()
        }?: mutableListOf()

        this.subjectCount = json.optInt("subjectCount", 0)

        this.publishAt = json.optStringOrNull("publishAt")?.dateFromIso8601FormatOrNull

        this.unpublishAt = json.optStringOrNull("unpublishAt")?.dateFromIso8601FormatOrNull

        // Unlike depth, which defaults to 0, sequence stays null when the key is absent.
        this.sequence = json.optIntOrNull("sequence")

        this.listSections = json.optJSONArray("listSections")?.let {
            array -> (0 until array.length()).mapNotNull {
                i -> (array.opt(i) as? JSONObject)?.let {
                    listSectionRef -> OMReference(listSectionRef.getString("id").uuidOrThrow, DcvListSection::class.java)
                }
            }.toMutableList()
        }?: mutableListOf()

        this.listSectionCount = json.optInt("listSectionCount", 0)
    }

    /**
     * Builds on the base class's JSON and adds every field under the same keys the JSON
     * constructor reads. List fields are always written as arrays, which may be empty, while
     * nullable fields go through putNullable.
     */
    override fun toJson(): JSONObject {
        return super.toJson()
            .putNullable("categoryParentPath", JSONArray(categoryParentPath))
            .put("categoryType", categoryType.name)
            .putNullable("summary", summary)
            .put("depth", depth)
            .put("isOtherOption", isOtherOption)
            .putNullable("icon", icon?.toJson())
            .putNullable("parentCategory", parentCategory?.toJson())
            .put("subcategories", JSONArray().apply {
                subcategories.forEach {
                    put(it.toJson())
                }
            })
            .put("subcategoriesCount", subcategoriesCount)
            .put("subjects", JSONArray().apply {
                subjects.forEach {
                    put(it.toJson())
                }
            })
            .put("subjectCount", subjectCount)
            .putNullable("publishAt", publishAt?.iso8601Format)
            .putNullable("unpublishAt", unpublishAt?.iso8601Format)
            .putNullable("sequence", sequence)
            .put("listSections", JSONArray().apply {
                listSections.forEach {
                    put(it.toJson())
                }
            })
            .put("listSectionCount", listSectionCount)
    }

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "cat_categories"
    }
}
