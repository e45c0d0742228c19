/*
 * Adds extension properties that resolve a wallet's transaction references through the shared
 * universe and format its integer totals for display. typedTransactions looks up each id as a
 * booking payment, admin fee or cashout request, touches the first match and returns the matches
 * newest first. An id that matches none of the three is skipped. Each display string divides a
 * total by 100 and formats it with exactly two decimals.
 */
package com.melvonix.tpg.domain.wallet

import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.domain.transactions.TpgAdminFee
import com.melvonix.tpg.domain.transactions.TpgBookingPayment
import com.melvonix.tpg.domain.transactions.TpgCashoutRequest

import java.text.NumberFormat

val WltWallet.typedTransactions: List<WltTransaction>
    get() {
        val results: MutableList<WltTransaction> = mutableListOf<WltTransaction>()

        for (transactionReference in this.transactions ?: emptyList()) {
            // All three lookups run for every id, and the first non-null result wins in the order
            // booking payment, admin fee, cashout request.
            val bookingPayment = OMUniverse.shared().find(transactionReference.id, TpgBookingPayment::class.java)
            val adminFee = OMUniverse.shared().find(transactionReference.id, TpgAdminFee::class.java)
            val cashoutRequest = OMUniverse.shared().find(transactionReference.id, TpgCashoutRequest::class.java)

            if (bookingPayment != null) {
                OMUniverse.shared().touch(bookingPayment)
                results.add(bookingPayment)
            } else if (adminFee != null) {
                OMUniverse.shared().touch(adminFee)
                results.add(adminFee)
            } else if (cashoutRequest != null) {
                OMUniverse.shared().touch(cashoutRequest)
                results.add(cashoutRequest)
            }
        }

        // Newest first
        return results.sortedWith { txn1, txn2 ->
            compareValues(txn2.createdAt, txn1.createdAt)
        }
    }

val WltWallet.availableBalanceDisplayString: String
    get() {
        // getInstance uses the default locale, so the separators vary; in a US locale 123456
        // becomes "1,234.56".
        val currencyFormatter = NumberFormat.getInstance().apply {
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }

        return currencyFormatter.format(this.transactionsAvailableBalance / 100.0)
    }

val WltWallet.alltimeEarnedDisplayString: String
    get() {
        val currencyFormatter = NumberFormat.getInstance().apply {
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }

        return currencyFormatter.format(this.transactionsAlltimeEarned / 100.0)
    }

val WltWallet.alltimeWithdrawnDisplayString: String
    get() {
        val currencyFormatter = NumberFormat.getInstance().apply {
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }

        // The value is negated before dividing, so a stored -5000 shows as 50.00, while a positive
        // stored value would show as negative.
        return currencyFormatter.format(this.transactionsAlltimeWithdrawn * -1 / 100.0)
    }

val WltWallet.pendingCashoutDisplayString: String
    get() {
        val currencyFormatter = NumberFormat.getInstance().apply {
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }

        // The sign is dropped in both branches, so -2500 and 2500 both show as 25.00.
        return if (this.transactionsPendingCashout < 0) {
            currencyFormatter.format(this.transactionsPendingCashout * -1 / 100.0)
        } else {
            currencyFormatter.format(this.transactionsPendingCashout / 100.0)
        }
    }
