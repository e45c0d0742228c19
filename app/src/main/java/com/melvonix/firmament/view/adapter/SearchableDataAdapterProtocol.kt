/*
 * Exposes a nullable, settable search query on a data adapter.
 */
package com.melvonix.firmament.view.adapter

interface SearchableDataAdapterProtocol {
    var searchQuery: String?
}
