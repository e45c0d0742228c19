/*
 * Names the account type from the user's first profile only.
 */
package com.melvonix.tpg.domain.profiles

import com.melvonix.firmament.identity.User

val User.primaryAccountType: String?
    get() {
        val typeName = this.profiles?.firstOrNull()?.actualObject?.objectType

        // Matches on simple class name; an unresolved profile or any other type gives null.
        when (typeName) {
            TpgTransporterProfile::class.simpleName -> return "Transporter"
            TpgDriverProfile::class.simpleName -> return "Driver"
            TpgCustomerProfile::class.simpleName -> return "Customer"
        }

        return null
    }
