/*
 * Adds a profile reference to a user's profiles list unless one with the same id is already there,
 * and touches the profile in the shared OMUniverse either way.
 */
@file:JvmName("UserKt")

package com.melvonix.firmament.identity

import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.universe.OMUniverse

@Suppress("UNCHECKED_CAST")
inline fun <reified T: OMProfile> User.claimProfile(profile: T) {
    var isFound = false
    this.profiles?.let { list ->
        list.firstOrNull { it.id == profile.id }?.let { existing ->
            isFound = true
        }
    }

    if (isFound) {
        // Profile is already referenced; only touch it
        OMUniverse.shared().touch(profile, true)
    } else {
        // New profile, just put it on the list
        val list = mutableListOf<OMReference<OMProfile>>()

        this.profiles?.let { existing ->
            list.addAll(existing)
        }

        // The reified T supplies the concrete profile class for the reference; the copied list
        // replaces profiles rather than mutating the old one.
        list.add(OMReference(id=profile.id, `class`=T::class.java) as OMReference<OMProfile>)
        this.profiles = list

        OMUniverse.shared().touch(profile, true)
    }
}
