package com.melvonix.firmament.domain

import com.melvonix.firmament.objectmodel.OMObject

import java.util.Date
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

/**
 * Base class for domain objects within Firmament.
 */
abstract class DomainObject : OMObject {
    /**
     * @param id Unique object identifier (`UUID`); defaults to a random one.
     * @param title Object title (optional).
     * @param slug Object slug (optional).
     * @param createdAt Creation date; defaults to now.
     * @param modifiedAt Modification date; defaults to null.
     * @param ownerUuid Owner user UUID.
     * @param groupUuid Owner group UUID.
     * @param permissions Permissions bitmask (default: 755).
     */
    constructor(
        id: UUID = UUID.randomUUID(),
        title: String? = null,
        slug: String? = null,
        createdAt: Date = Date(), // Current date and time
        modifiedAt: Date? = null,
        ownerUuid: UUID? = null,
        groupUuid: UUID? = null,
        permissions: Int = 755
    ) : super(
        id,
        title,
        slug,
        createdAt,
        modifiedAt,
        ownerUuid,
        groupUuid,
        permissions
    )

    /**
     * Decodes a DomainObject from a JSONObject.
     *
     * @param json The JSONObject to decode from.
     */
    @Throws(JSONException::class)
    constructor(json: JSONObject) : super(json)
}
