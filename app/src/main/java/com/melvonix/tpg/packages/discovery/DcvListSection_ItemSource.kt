/*
 * Fetches the objects shown in a DcvListSection and caches references to them on the section. Two
 * paths exist. queryClientItems builds a query from the section's filter, search filter and sort
 * strings, filling their "$name" placeholders through compiledWith. queryServerItems asks for the
 * section's own item relation with a total count. Both paths store the result on the section and
 * touch it in the shared universe before calling completion.
 */
package com.melvonix.tpg.packages.discovery

import com.melvonix.firmament.crud.OMQuery
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.universe.OMUniverse
import kotlin.reflect.KClass
import kotlin.reflect.full.companionObjectInstance

fun DcvListSection.queryClientItems(
    itemClass: KClass<out OMObject>,
    context: Map<String, Any> = mapOf(),
    matchingTerms: Map<String, Any>? = null,
    includePaths: Array<String> = arrayOf(),
    itemLimit: Int? = null,
    completion: ((Exception?) -> Unit)? = null,
): OMQuery<out OMObject> {
    // The section's endpoint is used when set; otherwise itemClass must have a companion
    // implementing UniverseSyncSupporting, whose path is used.
    val query = OMQuery(itemClass.java, this.endpoint
        ?: (itemClass.companionObjectInstance as OMObjectProtocol.UniverseSyncSupporting).path).includeNamed(*includePaths)
    // A blank or null filter adds no condition.
    this.filter?.takeUnless { it.isBlank() }?.let {
        query.filterBy(it.compiledWith(context))
    }
    // The search filter is applied only when matchingTerms is given, and its placeholders come
    // from those terms rather than from context.
    matchingTerms?.let { terms ->
        this.searchFilter?.takeUnless { it.isBlank() }?.let {
            query.filterBy(it.compiledWith(terms))
        }
    }


    // Each criterion is "<path> ASC" or "<path> DESC"; descending paths get a "-" prefix
    query.sortBy(
        *this.sortCriteria.takeUnless { it.isEmpty() }?.map { path ->
            val names = path.split(Regex(" ASC| DESC"))
            // Only the text before the first " ASC" or " DESC" is kept; placeholders in it are
            // filled from the context.
            names.firstOrNull()?.let {
                if (path.contains("DESC")) "-${it.compiledWith(context)}" else it.compiledWith(context)
            }
        }?.filterNotNull()?.toTypedArray() ?: arrayOf()
    )

    // A null itemLimit leaves the query unlimited.
    itemLimit?.let { query.limit(it) }

    query.execute {
        if (it != null) {
            completion?.invoke(it)
        } else {
            // Here the count is only the number of objects fetched, so with itemLimit 10 it is at
            // most 10. References are typed as ConcreteDiscoverable whatever itemClass was.
            this.cachedItemCount = query.resultObjects.size
            this.cachedItems = query.resultObjects.map { OMReference(it.id, ConcreteDiscoverable::class.java) }
                .toMutableList()
            // Touch runs only after both cached fields are set; on error neither is changed.
            OMUniverse.shared().touch(this@queryClientItems)
            completion?.invoke(it)
        }
    }

    return query
}

fun DcvListSection.queryServerItems(
    completion: ((Exception?) -> Unit)? = null
): OMQuery<ConcreteDiscoverable> {
    // Items are read through this section's cachedItems relation, with the section's includePaths,
    // and a total count is requested.
    val query =
        OMQuery(ConcreteDiscoverable::class.java, DcvListSection::cachedItems, this)
            .includeNamed(*this.includePaths.toTypedArray()).includeCount(true)
    query.execute {
        if (it != null) {
            completion?.invoke(it)
        } else {
            this.cachedItems = query.resultObjects.map { OMReference(it) }.toMutableList()
            // Unlike the client path, the count is the server's total, which can exceed the number
            // of results returned.
            this.cachedItemCount = query.totalAvailableObjects
            OMUniverse.shared().touch(this@queryServerItems)
            completion?.invoke(null)
        }
    }

    return query
}

// Replaces every "$name" placeholder with the matching value from the context
fun String.compiledWith(context: Map<String, Any>): String {

    // For example, "owner == $uid" with context {uid: 7} becomes "owner == 7". A name missing from
    // the context stays as written.
    if (this.isBlank() || context.isEmpty() || !this.contains("$")) return this

    val regex = "(\\$\\w*)".toRegex()
    return regex.replace(this) {
        val key = it.value.substringAfter("$")
        context[key]?.toString() ?: it.value
    }
}
