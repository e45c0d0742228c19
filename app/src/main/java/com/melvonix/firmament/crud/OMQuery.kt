/*
 * Builds and runs paged GET requests for one object type. Builder methods change the query's state
 * and return it for chaining. execute turns that state into page, count, filter, sort and include
 * URL parameters and sends them to the endpoint. It deserializes the reply, registers each object
 * with the shared universe and stores the objects in resultObjects and results. pageIndex,
 * hasNextPage and concatenateResults together decide whether a reply replaces or extends the
 * accumulated list.
 */
package com.melvonix.firmament.crud

import com.melvonix.firmament.apiclient.ClientPath
import com.melvonix.firmament.apiclient.UrlQueryItem
import com.melvonix.firmament.apiclient.request.RequestMethod
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.universe.DeserializationException
import com.melvonix.firmament.universe.OMUniverse
import kotlin.reflect.KProperty1

class OMQuery<OMObjectType : OMObject>(
    private val objectType: Class<OMObjectType>,
    private var endpoint: String = run {
        // Default endpoint comes from the object type's companion path
        val companion = objectType.getDeclaredField("Companion").get(null) as OMObjectProtocol.UniverseSyncSupporting
        /**
         * OMObjectType must declare a companion implementing UniverseSyncSupporting, or the field
         * lookup or cast throws when the query is constructed.
         */
        companion.path
    }
) {
    // Rebuilt from _resultObjects after every successful reply, so it mirrors the accumulated list
    // in order, wrapped as references.
    var results: Array<OMReference<OMObjectType>> = arrayOf()
    private var _resultObjects: MutableList<OMObjectType> = mutableListOf()
    // Returns a copy, so callers can't change the list that pages accumulate into.
    val resultObjects: List<OMObjectType>
        get() = _resultObjects.toList()

    // The Filter-based methods add one predicate here alongside their server expression; filterBy
    // adds an expression only, so this list need not line up one-to-one with filterQuery.
    var filterFunctions: MutableList<(OMObjectType) -> Boolean> = mutableListOf()
    var cachePolicy: CachePolicy = CachePolicy.RELOAD_IGNORING_LOCAL_CACHE_DATA
        private set
    var searchQuery: String? = null
        private set
    // Sent as one "filter" parameter: the expressions are joined with AND and wrapped in a single
    // pair of parentheses.
    var filterQuery: MutableList<String> = mutableListOf()
    // Set only by the deprecated sort; sortBy and sortArray record their directions in
    // sortDirections, and sortQuery is what is actually sent.
    var sortDirection: SortDirection? = null
    var includeQuery: MutableList<String> = mutableListOf()
    var sortQuery: String? = null
    var sortDirections: Array<SortDirection> = emptyArray()
    var pageIndex: Int = 0
        private set

    // Sent as page[size] and also used as the end-of-data threshold: a reply with fewer objects
    // than this ends paging.
    private var limit: Int = 500
    // Starts true and is only ever set to false, when a page comes back short; pageOffset does not
    // reset it.
    var hasNextPage: Boolean = true
        private set
    // When false, the next successful execute replaces the results instead of appending;
    // pageOffset clears it and nextResults sets it.
    var concatenateResults: Boolean = true
        private set
    private var countObjects: Boolean = false
    // Stays -1 until a reply carries "meta", and stays -1 if that meta has no count; the server is
    // asked for a count only after includeCount(true).
    var totalAvailableObjects: Int = -1
        private set

    // Targets a relationship endpoint made of the type's path, the related object's id and the
    // property name, e.g. path "om_factories", id X and property owner give
    // "om_factories/X/owner".
    constructor(
        objectType: Class<OMObjectType>,
        keyPath: KProperty1<out OMObject, Any?>,
        relatedToObject: OMObject
    ) : this(
        objectType,
        "${(objectType.getDeclaredField("Companion").get(null) as OMObjectProtocol.UniverseSyncSupporting).path}/${relatedToObject.id}/${keyPath.name}"
    )

    fun withCachePolicy(cachePolicy: CachePolicy): OMQuery<OMObjectType> {
        this.cachePolicy = cachePolicy
        return this
    }

    fun search(query: String): OMQuery<OMObjectType> {
        searchQuery = query
        return this
    }

    // Example: page 0, limit 500 and filters A and B send page[size]=500, page[number]=0 and
    // filter=(A AND B); sort and include appear only when set.
    fun execute(completion: (Exception?) -> Unit): OMQuery<OMObjectType> {
        val query: MutableList<UrlQueryItem> = mutableListOf()
        query.add(UrlQueryItem("page[size]", limit.toString()))
        query.add(UrlQueryItem("page[number]", pageIndex.toString()))
        if (countObjects) {
            query.add(UrlQueryItem("meta[count]", "true"))
        }
        if (filterQuery.isNotEmpty()) {
            val collapsedQuery = "(${filterQuery.joinToString(separator = " AND ") })"
            query.add(UrlQueryItem("filter", collapsedQuery))
        }
        sortQuery?.let {
            query.add(UrlQueryItem("sort", it))
        }
        includeQuery.takeIf { it.isNotEmpty() }?.let {
            val includeString = it.joinToString(separator = ",")
            query.add(UrlQueryItem("include", includeString))
        }
        val clientPath =  ClientPath(endpoint, query.toTypedArray())
        // With no API client set, nothing is sent and completion is not called, though the query
        // is still returned.
        OMUniverse.shared().apiClient?.let { apiClient ->
            apiClient.send(RequestMethod.GET, clientPath) { response, error ->
                if (error != null) {
                    // Errors return before any state changes, so results, pageIndex and
                    // hasNextPage keep their earlier values.
                    completion(error)
                    return@send
                }
                if (response == null) {
                    completion(error)
                    return@send
                }
                response.optJSONObject("meta")?.let {
                    // Overwritten on every reply that has meta, including later pages.
                    totalAvailableObjects = it.optInt("count", -1)
                }
                // A deserialization failure counts as an empty page rather than an error, so it
                // ends paging and, on page 0, empties the results.
                val array: List<OMObjectType>? = try {
                    OMUniverse.shared().apiClient?.objectsFromResponse(objectType, response)
                } catch (exception: DeserializationException) {
                    emptyList()
                }

                // Example: with limit 500, a reply of 120 objects ends paging; exactly 500 leaves
                // hasNextPage true, so the next call may return an empty page.
                if ((array?.size ?: 0) < limit) {
                    hasNextPage = false
                }

                array?.forEach {
                    OMUniverse.shared().touch(it)
                }
                // Page 0 always starts fresh; later pages append only while concatenateResults is
                // true, as nextResults arranges.
                if (pageIndex == 0 || !concatenateResults) {
                    _resultObjects.clear()
                }
                _resultObjects.addAll(array ?: listOf())
                results = _resultObjects.map {
                    OMReference<OMObjectType>(it)
                }.toTypedArray()
                completion(null)
            }
        }
        return this
    }

    // Advances one page and appends its objects. On error the index is rolled back so a retry asks
    // for the same page. Without a next page, completion runs at once with null and no request is
    // sent.
    fun nextResults(completion: (exception: Exception?) -> Unit) {
        if (hasNextPage) {
            pageIndex++
            concatenateResults = true
            execute { exception ->
                if (exception != null) {
                    pageIndex--
                }
                completion(exception)
            }
        } else {
            completion(null)
        }
    }

    @Deprecated("Use where(Filter<T>) instead.", ReplaceWith("where"))
    fun filter(filter: Filter<OMObjectType>): OMQuery<OMObjectType> {
        filterQuery.add(filter.query)
        filterFunctions.add(filter.filterFunction)
        return this
    }

    fun where(filter: Filter<OMObjectType>): OMQuery<OMObjectType> {
        filterQuery.add(filter.query)
        filterFunctions.add(filter.filterFunction)
        return this
    }

    fun whereOrNull(filter: Filter<OMObjectType>): OMQuery<OMObjectType> {
        // For query Q on property p this sends "(Q OR (p IS NULL))"; the predicate reads the
        // property reflectively to match the null case.
        filterQuery.add("(${filter.query} OR (${filter.propertyName} IS NULL))")
        val function: (OMObjectType) -> Boolean = { filter.filterFunction(it) || filter.property.get(it) == null }
        filterFunctions.add(function)
        return this
    }

    fun where(filter: Filter<OMObjectType>, or: Filter<OMObjectType>): OMQuery<OMObjectType> {
        // Combines two filters as "(A OR B)" on the server and as an OR of their predicates
        // locally.
        filterQuery.add("(${filter.query} OR ${or.query})")
        val function: (OMObjectType) -> Boolean = { filter.filterFunction(it) || or.filterFunction(it) }
        filterFunctions.add(function)
        return this
    }

    fun whereAndAny(filter: Filter<OMObjectType>, filters: Array<Filter<OMObjectType>>): OMQuery<OMObjectType> {
        // For filter A and filters B and C this sends "(A AND (B OR C))". filters must not be
        // empty, because reduce throws on an empty list.
        val queryString = filters.joinToString(" OR ") {
            it.query
        }
        filterQuery.add("(${filter.query} AND (${queryString}))")
        val functions = filters.map {
            it.filterFunction
        }.reduce { f1, f2 ->
            { result -> f1(result) || f2(result) }
        }
        val firstFilterFunction = filter.filterFunction
        val function: (OMObjectType) -> Boolean = { firstFilterFunction(it) && functions(it) }
        filterFunctions.add(function)
        return this
    }

    fun whereOrAll(filter: Filter<OMObjectType>, filters: Array<Filter<OMObjectType>>): OMQuery<OMObjectType> {
        // For filter A and filters B and C this sends "(A OR (B AND C))", with predicates combined
        // the same way; filters must not be empty for reduce.
        val queryString = filters.joinToString(" AND ") {
            it.query
        }
        filterQuery.add("(${filter.query} OR (${queryString}))")
        val functions = filters.map {
            it.filterFunction
        }.reduce { f1, f2 ->
            { result -> f1(result) && f2(result) }
        }
        val firstFilterFunction = filter.filterFunction
        val function: (OMObjectType) -> Boolean = { firstFilterFunction(it) || functions(it) }
        filterFunctions.add(function)
        return this
    }

    fun filterBy(query: String): OMQuery<OMObjectType> {
        // Adds a raw expression with no matching predicate.
        filterQuery.add(query)
        return this
    }

    @Deprecated(message = "Use where(Filter<T>, or = Filter<T>) instead.", replaceWith = ReplaceWith("where"))
    fun filter(filter: Filter<OMObjectType>, or: Filter<OMObjectType>): OMQuery<OMObjectType> {
        filterQuery.add("(${filter.query} OR ${or.query})")
        val function: (OMObjectType) -> Boolean = { filter.filterFunction(it) || or.filterFunction(it) }
        filterFunctions.add(function)
        return this
    }

    @Deprecated(
        message = "Use whereAny(Filter<T>...) instead.",
        replaceWith = ReplaceWith("whereAny")
    )
    // Same behavior as whereAny.
    fun filterAny(filters: Array<Filter<OMObjectType>>): OMQuery<OMObjectType> {
        val queryString = filters.map { it.query }.joinToString(" OR ")
        filterQuery.add("(${queryString})")
        val function = filters.map {
            it.filterFunction
        }.reduce { f1, f2 ->
            { result -> f1(result) || f2(result) }
        }
        filterFunctions.add(function)
        return this
    }

    fun whereAny(filters: Array<Filter<OMObjectType>>): OMQuery<OMObjectType> {
        // Filters A, B and C become "(A OR B OR C)"; an empty array makes reduce throw.
        val queryString = filters.map { it.query }.joinToString(" OR ")
        filterQuery.add("(${queryString})")
        val function = filters.map {
            it.filterFunction
        }.reduce { f1, f2 ->
            { result -> f1(result) || f2(result) }
        }
        filterFunctions.add(function)
        return this
    }

    fun include(vararg properties: KProperty1<OMObjectType, Any?>): OMQuery<OMObjectType> {
        // Names are appended and later joined with commas into "include"; repeated calls
        // accumulate, and duplicates are kept.
        includeQuery.addAll(properties.map { it.name})
        return this
    }

    fun includeNamed(vararg properties: String): OMQuery<OMObjectType> {
        includeQuery.addAll(properties)
        return this
    }

    /**
     * Use sortBy(SortDirection<T, *>...) instead.
     */
    @Deprecated(
        message = "Use sortBy(SortDirection<T, *>...) instead.",
        replaceWith = ReplaceWith("sortBy")
    )
    fun sort(direction: SortDirection): OMQuery<OMObjectType> {
        // Replaces any earlier sort with a single key; descending keys get a leading "-".
        sortQuery = when (direction) {
            is SortDirection.Ascending -> direction.property
            is SortDirection.Descending -> "-${direction.property}"
        }
        sortDirection = direction
        return this
    }

    // Replaces any earlier sort: ascending name followed by descending date gives "name,-date",
    // and the directions are kept in sortDirections.
    fun sortBy(vararg sortParameters: SortDirection): OMQuery<OMObjectType> {
        val sortQueryParameters = mutableListOf<String>()
        val sortDirections = mutableListOf<SortDirection>()
        sortParameters.forEach { sortParameter ->
            when (sortParameter) {
                is SortDirection.Ascending -> sortQueryParameters.add(sortParameter.property)
                is SortDirection.Descending -> sortQueryParameters.add("-${sortParameter.property}")
            }
        }
        sortDirections.addAll(sortParameters)
        sortQuery = sortQueryParameters.joinToString(separator = ",")
        this.sortDirections = sortDirections.toTypedArray()
        return this
    }

    /**
     * Use sortBy(SortDirection<T, *>...) instead.
     */
    @Deprecated(
        message = "Use sortBy(SortDirection<T, *>...) instead.",
        replaceWith = ReplaceWith("sortBy")
    )
    fun sortArray(properties: Array<SortDirection>): OMQuery<OMObjectType> {
        // Builds the same comma-separated string as sortBy, starting from the first direction and
        // appending each later one after a comma.
        var query: String? = null
        properties.forEach {
            when (it) {
                is SortDirection.Ascending -> {
                    query = query?.let { propertyString ->
                        "$propertyString,${it.property}"
                    } ?: it.property
                }
                is SortDirection.Descending -> {
                    query = query?.let { propertyString ->
                        "$propertyString,-${it.property}"
                    } ?: "-${it.property}"
                }
            }
        }
        sortQuery = query
        sortDirections = properties
        return this
    }

    fun sortBy(vararg queries: String): OMQuery<OMObjectType> {
        // Raw sort keys are joined with commas as given; sortDirections is left unchanged.
        sortQuery = queries.joinToString(separator = ",")
        return this
    }

    // Jumps to a page and makes the next execute replace the results rather than append.
    fun pageOffset(pageIndex: Int): OMQuery<OMObjectType> {
        this.pageIndex = pageIndex
        concatenateResults = false
        return this
    }

    fun limit(itemCount: Int): OMQuery<OMObjectType> {
        // Also moves the threshold at which a short reply ends paging.
        limit = itemCount
        return this
    }

    fun includeCount(countObjects: Boolean): OMQuery<OMObjectType> {
        this.countObjects = countObjects
        return this
    }

    // New queries start with RELOAD_IGNORING_LOCAL_CACHE_DATA; withCachePolicy stores another
    // policy.
    enum class CachePolicy {
        RELOAD_IGNORING_LOCAL_CACHE_DATA,
        RETURN_CACHE_DATA_ELSE_LOAD,
        RETURN_CACHE_DATA_DONT_LOAD,
        RETURN_CACHE_DATA_THEN_LOAD
    }
}
