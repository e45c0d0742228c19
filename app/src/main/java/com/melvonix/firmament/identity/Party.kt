/*
 * Abstract OMObject subclass that User extends; both constructors only forward to OMObject, one
 * from explicit fields with defaults such as a fresh random UUID and the current date, the other
 * from JSON.
 */
package com.melvonix.firmament.identity

import com.melvonix.firmament.objectmodel.OMObject
import org.json.JSONObject
import java.util.Date
import java.util.UUID

abstract class Party : OMObject {
    constructor(
        id: UUID = UUID.randomUUID(),
        title: String? = null,
        slug: String? = null,
        createdAt: Date = Date(),
        modifiedAt: Date? = null,
        ownerUuid: UUID? = null,
        groupUuid: UUID? = null,
        permissions: Int = 755
    ) : super(id, title, slug, createdAt, modifiedAt, ownerUuid, groupUuid, permissions)

    constructor(json: JSONObject) : super(json)
}
