/*
 * Adds helpers to driver profiles: a license-expiry check by calendar day, a lookup of the user's
 * phone identity, an archive flow, and a lookup from a user to its driver profile. Archiving runs
 * on a background thread. It deletes each resolved identity and waits for every delete callback,
 * then suspends the user, stamps archivedAt, touches the universe and saves. Each result from the
 * background thread is posted to the main looper.
 */
package com.melvonix.tpg.domain.profiles

import android.os.Handler
import android.os.Looper

import com.melvonix.firmament.domain.startOfDay
import com.melvonix.firmament.identity.Identity
import com.melvonix.firmament.identity.User
import com.melvonix.firmament.identity.command.suspend
import com.melvonix.firmament.universe.OMUniverse

import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Both dates are cut to start of day, so a license expiring today is not expired; only days
 * strictly before today count.
 */
val TpgDriverProfile.isLicenseExpired: Boolean
    get() = this.licenseExpireAt.startOfDay().before(Date().startOfDay())

val TpgDriverProfile.phoneNumber: String?
    get() {
        // Returns null when the user reference does not resolve to an object.
        val user = this.user.actualObject ?: return null
        val identities = user.identities

        // Unresolved identity references are dropped, and the first phone identity found wins.
        return identities
            ?.mapNotNull { it.actualObject }
            ?.find { it.identityType == Identity.IdentityType.PHONE }
            ?.identifier
    }

/**
 * Deletes all associated identities, suspends the user and archives the profile
 */
internal fun TpgDriverProfile.archive(completion: (TpgDriverProfile, Exception?) -> Unit) {
    val mainLooperHandler = Handler(Looper.getMainLooper())
    val user = this.user.actualObject

    // A missing user fails at once on the calling thread, with no post to the main looper.
    if (user == null) {
        completion(this, Exception("Invalid Driver Account due to missing User."))
        return
    }

    val identities = user.identities?.mapNotNull { reference ->
        reference.actualObject
    } ?: emptyList()

    Executors.newCachedThreadPool().submit {
        val exceptions = mutableListOf<Exception>()
        // With no identities the latch starts at zero, so await returns true at once and the flow
        // goes straight to suspending the user.
        val countDownLatch = CountDownLatch(identities.count())

        // Try to delete all associated identities
        for (index in 0 until identities.count()) {
            val identity = identities[index]

            identity.delete { _, e ->
                e?.let { exceptions.add(it) }
                countDownLatch.countDown()
            }
        }

        // If the deletes do not all call back within 30 seconds, a timeout error is reported and
        // the user is not suspended.
        if (!countDownLatch.await(30, TimeUnit.SECONDS)) {
            mainLooperHandler.post {
                completion(this@archive, Exception("Timed out while deleting the associated identities."))
            }

            return@submit
        }

        // When several deletes fail, only the first recorded error reaches the completion.
        if (exceptions.isNotEmpty()) {
            mainLooperHandler.post {
                completion(this@archive, exceptions.first())
            }

            return@submit
        }


        // All the previous associated Identities got deleted, so suspend the user and archive the profile
        user.suspend("Archive Driver Account") { _, _, e ->
            if (e != null) {
                mainLooperHandler.post { completion(this@archive, e) }
            } else {
                // archivedAt is set only after suspension succeeds, and the save's error, or null,
                // is what the completion finally receives.
                this@archive.archivedAt = Date()

                OMUniverse.shared().touch(this@archive)

                this@archive.save { _, error ->
                    mainLooperHandler.post { completion(this@archive, error) }
                }
            }
        }
    }
}

val User.tpgDriverProfile: TpgDriverProfile?
    get() {
        // Returns the first profile id the universe resolves as a TpgDriverProfile, or null when
        // profiles is null or none match.
        return this.profiles?.mapNotNull { OMUniverse.shared().find(it.id, TpgDriverProfile::class.java) }?.firstOrNull()
    }
