/*
 * Turns queued wallet commands into typed callbacks. Each extension builds a command for this
 * wallet reference and gives it a completion that reads the integer "output" field of the JSON
 * result, then enqueues it on the shared CommandManager. The combined method starts both
 * calculations and counts down a latch of two as each one reports. On a background thread it waits
 * up to fifteen seconds, then posts both totals and the first recorded error to the main looper.
 */
package com.melvonix.tpg.domain.wallet

import android.os.Handler
import android.os.Looper
import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.objectmodel.OMReference
import org.json.JSONException
import org.json.JSONObject
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

// this calculates Total Earned
fun OMReference<WltWallet>.calculateTotalEarned(startDate: Date? = null, endDate: Date? = null, completion: ((Int?, Exception?) -> Unit)? ) {
    // An error takes priority over any payload. A payload without a usable "output" integer passes
    // on the JSONException. If there is neither a payload nor an error, a generic exception is
    // reported. When the completion is non-null, exactly one branch invokes it.
    val internalCompletion = fun(obj: JSONObject?, e: Exception?) {
        if (e != null) {
            completion?.invoke(null, e)
        } else if (obj != null) {
            try {
                // getInt throws JSONException when the key is missing or cannot be converted to an
                // int, which sends control to the catch below.
                val retval = obj.getInt("output")
                completion?.invoke(retval, null)
            } catch (e: JSONException) {
                completion?.invoke(null, e)
            }
        } else {
            completion?.invoke(null, Exception("An unknown error has occurred while attempting to calculate total earned."))
        }
    }
    val command = WltWalletCalculateTotalEarnedCommand(this, startDate, endDate, internalCompletion)
    CommandManager.shared.addToQueue(command)
}

/// this calculates Total Withdrawn
fun OMReference<WltWallet>.calculateTotalWithdrawn(startDate: Date? = null, endDate: Date? = null, completion: ((Int?, Exception?) -> Unit)?) {
    val internalCompletion = fun(obj: JSONObject?, e: Exception?) {
        if (e != null) {
            completion?.invoke(null, e)
        } else if (obj != null) {
            try {
                val retval = obj.getInt("output")
                completion?.invoke(retval, null)
            } catch (e: JSONException) {
                completion?.invoke(null, e)
            }
        } else {
            completion?.invoke(null, Exception("An unknown error has occurred while attempting to calculate total earned."))
        }
    }
    // The result is handled exactly as for the earned total; only the queued command type differs.
    val command = WltWalletCalculateTotalWithdrawnCommand(this, startDate, endDate, internalCompletion)
    CommandManager.shared.addToQueue(command)
}

fun OMReference<WltWallet>.calculateNettEarnedAndTotalWithdrawn(startDate: Date?, endDate: Date?, completion: ( (Int?, Int?, Exception?) -> Unit )? ) {
    var totalEarned: Int? = null
    var totalWithdrawn: Int? = null
    val errors: MutableList<Exception> = mutableListOf()
    // The latch counts two, one per calculation. Each callback counts down once, whether it
    // succeeded or failed, so the latch reaches zero only after both have reported.
    val latch = CountDownLatch(2)

    calculateTotalEarned(startDate, endDate) { payload, e ->
        if (e == null) {
            totalEarned = payload
        } else {
            errors.add(e)
        }
        latch.countDown()
    }

    calculateTotalWithdrawn(startDate, endDate) { payload, e ->
        if (e == null) {
            totalWithdrawn = payload
        } else {
            errors.add(e)
        }
        latch.countDown()
    }

    Executors.newCachedThreadPool().submit(Runnable {
        // The wait ends after fifteen seconds even if a callback has not arrived. In that case its
        // total is passed on as null, with no error for it.
        latch.await(15, TimeUnit.SECONDS)
        Handler(Looper.getMainLooper()).post {
            // Only the first error in arrival order is passed on. If both calculations fail, the
            // second error is dropped.
            completion?.invoke(totalEarned, totalWithdrawn, errors.firstOrNull())
        }
    })
}
