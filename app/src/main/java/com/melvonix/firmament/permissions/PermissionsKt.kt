/*
 * Picks the permission set a user has on an object by checking owner, then group, then others. The
 * user defaults to the universe's current user.
 */
@file:JvmName("PermissionsKt")

package com.melvonix.firmament.permissions

import com.melvonix.firmament.identity.User
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.universe.OMUniverse

fun OMObject.permissions(user: User? = OMUniverse.shared().currentUser?.user): Permissions {
    val groups = user?.groups ?: emptyList()

    user?.let {
        // An owner match wins even when a group also matches; with no user, only OTHERS applies.
        if (it.id == ownerUuid) {
            return Permissions.forRole(Permissions.Role.OWNER, permissions)
        }
    }

    groups.find { it.id == groupUuid }?.let {
        return Permissions.forRole(Permissions.Role.GROUP, permissions)
    }

    return Permissions.forRole(Permissions.Role.OTHERS, permissions)
}
