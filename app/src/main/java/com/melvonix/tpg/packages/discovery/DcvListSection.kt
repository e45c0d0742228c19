/*
 * Holds the settings for one discovery list section: where its items come from, how they are
 * filtered, sorted, grouped and laid out, and a cache of item references. Instances are built
 * either from typed arguments with defaults or from JSON, and toJson writes the same keys the JSON
 * constructor reads, so a key added to one must be added to the other. Enums are stored by their
 * name and read back with valueOf. groupByKey is stored as a property name and resolved by
 * reflection on the item type's class when read. The client sort override lives only in memory.
 */
package com.melvonix.tpg.packages.discovery

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.json.optArrayOrNull
import com.melvonix.firmament.json.optIntOrNull
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.firmament.serialization.putNullable
import com.melvonix.tpg.packages.Sequenceable
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.Comparator
import java.util.UUID
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.memberProperties

class DcvListSection : DomainObject, Sequenceable {
    var itemLimit: Int?
    var endpoint: String?
    var filter: String?
    var groupByKey: KMutableProperty1<out Discoverable, *>?
    var headerViewName: String = "DcvListSectionHeaderView"
    var includePaths: MutableList<String>
    var manualOrdering: MutableList<UUID>
    /**
     * Both the JSON constructor and the field default fall back to 1 when no value is given.
     */
    var minimumItemCount: Int = 1
    var searchFilter: String?
    var sortCriteria: MutableList<String>
    var layoutType: DiscoveryLayout
    var itemCacheSource: DiscoveryCacheSource
    var itemType: DiscoveryType
    var moreUrl: String?
    var subtitle: String?

    var discovery: OMReference<DcvDiscovery>? = null
    /**
     * The JSON form keeps only each cached item's id. The JSON constructor rebuilds each entry as
     * a reference from that id.
     */
    var cachedItems: MutableList<OMReference<ConcreteDiscoverable>> = mutableListOf()
    /**
     * This count is stored and restored on its own. Nothing here derives it from cachedItems.
     */
    var cachedItemCount: Int = 0
    private var clientSortOverride: Comparator<Discoverable>? = null
    override var sequence: Int? = null

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "dcv_list_sections"
    }

    constructor(
        itemType: DiscoveryType,
        layoutType: DiscoveryLayout,
        itemCacheSource: DiscoveryCacheSource = DiscoveryCacheSource.CLIENT,
        itemLimit: Int? = null,
        endpoint: String? = null,
        filter: String? = null,
        groupByKey: KMutableProperty1<out Discoverable, *>? = null,
        includePaths: MutableList<String> = mutableListOf(),
        manualOrdering: MutableList<UUID> = mutableListOf(),
        searchFilter: String? = null,
        sortCriteria: MutableList<String> = mutableListOf(),
        moreUrl: String? = null,
        subtitle: String? = null,
        discovery: DcvDiscovery? = null
    ) {
        this.itemType = itemType
        this.layoutType = layoutType
        this.itemCacheSource = itemCacheSource
        this.itemLimit = itemLimit
        this.endpoint = endpoint
        this.filter = filter
        this.groupByKey = groupByKey
        this.includePaths = includePaths
        this.manualOrdering = manualOrdering
        this.searchFilter = searchFilter
        this.sortCriteria = sortCriteria
        this.moreUrl = moreUrl
        this.subtitle = subtitle
        // A reference is created only when a discovery is passed in, so the field stays null
        // otherwise.
        discovery?.let { this.discovery = OMReference(discovery) }
    }

    /**
     * The three enum fields are required: getString throws if a key is missing, and valueOf throws
     * on a name that matches no constant.
     */
    constructor(json: JSONObject) : super(json) {
        itemLimit = json.optIntOrNull("itemLimit")
        endpoint = json.optStringOrNull("endpoint")
        filter = json.optStringOrNull("filter")
        headerViewName = json.optStringOrNull("headerViewName") ?: "DcvListSectionHeaderView"
        includePaths = (json.optArrayOrNull("includePaths")?.toStringList()?.toMutableList() ?: mutableListOf())

        val manualOrderingStrings = json.optArrayOrNull("manualOrdering")?.toStringList()?.toMutableList() ?: mutableListOf()
        // Null entries were already dropped by toStringList. Any other malformed entry makes
        // UUID.fromString throw and aborts construction, unlike the discovery id below, which
        // quietly becomes null.
        manualOrdering = manualOrderingStrings.map { UUID.fromString(it) }.toMutableList()

        minimumItemCount = json.optIntOrNull("minimumItemCount") ?: 1
        searchFilter = json.optStringOrNull("searchFilter")
        sortCriteria = json.optArrayOrNull("sortCriteria")?.toStringList()?.toMutableList() ?: mutableListOf()
        layoutType = DiscoveryLayout.valueOf(json.getString("layoutType"))
        itemCacheSource = DiscoveryCacheSource.valueOf(json.getString("itemCacheSource"))
        itemType = DiscoveryType.valueOf(json.getString("itemType"))
        moreUrl = json.optStringOrNull("moreUrl")
        subtitle = json.optStringOrNull("subtitle")
        // This must run after itemType is set, because the candidate properties come from
        // itemType.itemClass(). If no member has the stored name, or the match is not a mutable
        // property, groupByKey ends up null.
        this.groupByKey = json.optStringOrNull("groupByKey")?.let { keyName ->
            itemType.itemClass().memberProperties.firstOrNull { it.name == keyName } as? KMutableProperty1<out Discoverable, *>
        }

        // A missing discovery object, a missing id or an id that is not a valid UUID all leave
        // discovery null.
        json.optJSONObject("discovery")?.let { discoveryJson ->
            this.discovery = discoveryJson.optStringOrNull("id")?.let { id ->
                try {
                    OMReference(UUID.fromString(id), DcvDiscovery::class.java)
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
        }

        // Entries that are not JSON objects are skipped, but an object without a string id makes
        // getString throw.
        cachedItems = json.optJSONArray("cachedItems")?.let { array ->
            (0 until array.length()).mapNotNull { i ->
                (array.opt(i) as? JSONObject)?.let { itemJson ->
                    OMReference(itemJson.getString("id").uuidOrThrow, ConcreteDiscoverable::class.java)
                }
            }.toMutableList()
        } ?: mutableListOf()
        // Defaults to 0 when the key is absent.
        cachedItemCount = json.optInt("cachedItemCount", 0)
        sequence = json.optIntOrNull("sequence")
    }

    /**
     * The getter and setter are the only access to the override. toJson never writes it, so it is
     * lost when the section is rebuilt from JSON.
     */
    public fun getClientSortOverride(): Comparator<Discoverable>? {
        return clientSortOverride
    }

    public fun setClientSortOverride(clientSortOverride: Comparator<Discoverable>?) {
        this.clientSortOverride = clientSortOverride
    }

    /**
     * Optional values go through putNullable, while the enums, cachedItems and cachedItemCount are
     * always written. Enums are written by name to match valueOf in the JSON constructor.
     */
    override fun toJson(): JSONObject {
        return super.toJson()
            .putNullable("itemLimit", itemLimit)
            .putNullable("endpoint", endpoint)
            .putNullable("filter", filter)
            .putNullable("headerViewName", headerViewName)
            .putNullable("includePaths", JSONArray(includePaths))
            .putNullable("manualOrdering", JSONArray(manualOrdering))
            .putNullable("minimumItemCount", minimumItemCount)
            .putNullable("searchFilter", searchFilter)
            .putNullable("sortCriteria", JSONArray(sortCriteria))
            .put("layoutType", layoutType.name)
            .put("itemCacheSource", itemCacheSource.name)
            .put("itemType", itemType.name)
            .putNullable("moreUrl", moreUrl)
            .putNullable("subtitle", subtitle)
            .putNullable("groupByKey", groupByKey?.name)
            .putNullable("discovery", discovery?.toJson())
            .put("cachedItems", JSONArray(cachedItems.map { it.toJson() }))
            .put("cachedItemCount", cachedItemCount)
            .putNullable("sequence", sequence)
    }

    enum class DiscoveryType {
        LINK,
        PROMOTION,
        RATING,
        CATEGORY
    }

    /**
     * The JSON form stores name (for example SERVER), not rawValue.
     */
    enum class DiscoveryCacheSource(public val rawValue: String) {
        SERVER("Server"),
        CLIENT("Client")
    }

    enum class DiscoveryLayout(val rawValue: String) {
        SMALL_GRID("SMALL_GRID"),
        MEDIUM_GRID("MEDIUM_GRID"),
        LARGE_GRID("LARGE_GRID"),
        SMALL_HORIZONTAL_GRID("SMALL_HORIZONTAL_GRID"),
        MEDIUM_HORIZONTAL_GRID("MEDIUM_HORIZONTAL_GRID"),
        LARGE_HORIZONTAL_GRID("LARGE_HORIZONTAL_GRID"),
        SMALL_LIST("SMALL_LIST"),
        MEDIUM_LIST("MEDIUM_LIST"),
        LARGE_LIST("LARGE_LIST")
    }
}

// Collects the non-null entries of the array as strings, skipping nulls.
private fun JSONArray.toStringList(): List<String> {
    // For example, the array ["x", null, "y"] produces ["x", "y"], because null slots are skipped
    // rather than turned into strings.
    val list = ArrayList<String>()
    for (i in 0 until length()) {
        if (!isNull(i)) {
            list.add(getString(i))
        }
    }
    return list
}
