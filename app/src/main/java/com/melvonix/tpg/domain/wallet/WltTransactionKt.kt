/*
 * Display helpers computed from a transaction's stored fields: a formatted price whose sign is
 * chosen by type, and a status chosen from completion and factor.
 */
@file:JvmName("WltTransactionKt")

package com.melvonix.tpg.domain.wallet

import com.melvonix.tpg.domain.wallet.WltTransaction.TransactionStatus
import com.melvonix.tpg.domain.wallet.WltTransaction.TransactionType
import java.text.NumberFormat

val WltTransaction.displayPrice: String
    get() {

        val format = NumberFormat.getInstance()
        format.apply {
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }

        // NumberFormat follows the default locale, so 123456 cents shows as 1,234.56 in an English
        // locale, and a Credit then gives "- RM1,234.56".
        val amount = format.format(amountInCents / 100.0)

        return when(transactionType) {
            TransactionType.Credit -> "- RM${amount}"
            TransactionType.Debit -> "+ RM${amount}"
            else -> "RM${amount}"

        }

    }

val WltTransaction.transactionStatus: TransactionStatus
    get() {

        // Incomplete transactions are Pending whatever their factor; completed Neutral ones are
        // Rejected and all others Approved.
        if (!isCompleted) {
            return TransactionStatus.Pending
        }

        return when(factor) {
            WltTransaction.TransactionFactor.Neutral -> {
                TransactionStatus.Rejected
            }
            else -> {
                TransactionStatus.Approved
            }
        }

    }
