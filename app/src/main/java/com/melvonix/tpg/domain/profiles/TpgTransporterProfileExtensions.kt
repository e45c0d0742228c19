/*
 * Read-only views over a transporter profile and its user: the email identifier, whether the
 * contact details are filled in, whether the company may quote, and the user's transporter profile
 * from the shared OMUniverse.
 */
package com.melvonix.tpg.domain.profiles

import com.melvonix.firmament.identity.User
import com.melvonix.firmament.identity.emailIdentity
import com.melvonix.firmament.universe.OMUniverse

val TpgTransporterProfile.email
    get() = user.actualObject?.emailIdentity?.identifier

internal val TpgTransporterProfile.isComplete: Boolean
    get() = !name.isNullOrBlank() &&
            !address.isNullOrBlank() &&
            !contactPerson.isNullOrBlank() &&
            !phoneNumber.isNullOrBlank()

// An approved transporter needs at least one approved, non-archived vehicle and driver
val TpgTransporterProfile.canProvideQuote: Boolean
    get() {
        if (verificationStatus != TpgProfile.VerificationType.Approved) {
            return false
        }
        // References whose object isn't loaded count as not approved, and a null list counts as
        // zero.
        val approvedVehicleCount = vehicles?.count {
            val vehicle = it.actualObject
            vehicle?.verificationStatus == TpgProfile.VerificationType.Approved && vehicle.archivedAt == null
        } ?: 0
        val approvedDriverCount = drivers?.count {
            val driver = it.actualObject
            driver?.verificationStatus == TpgProfile.VerificationType.Approved && driver.archivedAt == null
        } ?: 0
        return approvedVehicleCount > 0 && approvedDriverCount > 0
    }

val User.tpgTransporterProfile
    get() = profiles?.mapNotNull {
        OMUniverse.shared().find(it.id, TpgTransporterProfile::class.java)
    }?.firstOrNull()
