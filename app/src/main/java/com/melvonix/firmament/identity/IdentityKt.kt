/*
 * Extension properties each pick the first of a user's identity references whose loaded object has
 * the wanted type, then fetch that identity by id from the shared universe.
 */
@file:JvmName("IdentityKt")

package com.melvonix.firmament.identity

import com.melvonix.firmament.universe.OMUniverse

/**
 * Yields null when identities is null or no reference matches; references whose object is not
 * loaded are skipped, since their type is null.
 */
val User.userpassIdentity: Identity?
    get() = this.identities?.firstOrNull { it.actualObject?.identityType == Identity.IdentityType.USERPASS  }?.let {
        OMUniverse.shared().find(it.id, Identity::class.java)
    }


val User.emailIdentity: Identity?
    get() = this.identities?.firstOrNull { it.actualObject?.identityType == Identity.IdentityType.EMAIL  }?.let {
        OMUniverse.shared().find(it.id, Identity::class.java)
    }


val User.phoneIdentity: Identity?
    get() = this.identities?.firstOrNull { it.actualObject?.identityType == Identity.IdentityType.PHONE  }?.let {
        OMUniverse.shared().find(it.id, Identity::class.java)
    }
