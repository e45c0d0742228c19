package com.melvonix.tpg.domain.profiles

import com.melvonix.firmament.identity.User
import com.melvonix.firmament.universe.OMUniverse

/**
 * First [TpgCustomerProfile] among the user's profiles, null if there is none.
 */
val User.tpgCustomerProfile: TpgCustomerProfile?
    get() = this.profiles.orEmpty()
        .mapNotNull { OMUniverse.shared().find(it.id, TpgCustomerProfile::class.java) }
        .firstOrNull()
