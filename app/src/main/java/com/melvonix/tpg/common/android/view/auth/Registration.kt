/*
 * Holds a user with the identities to register and an optional profile.
 */
package com.melvonix.tpg.common.android.view.auth

import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.identity.OMProfile
import com.melvonix.firmament.identity.User

data class Registration (val user: User, val identities: Array<Identity>, val profile: OMProfile?)
