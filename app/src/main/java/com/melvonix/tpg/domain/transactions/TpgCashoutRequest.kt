/*
 * Wallet transaction for a cashout. It is either created in the app as MYR, Credit, Negative
 * factor and not completed, or restored from JSON along with a reference number. The reference
 * number is only ever filled from JSON.
 */
package com.melvonix.tpg.domain.transactions

import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.domain.wallet.WltTransaction
import com.melvonix.tpg.domain.wallet.WltWallet

import org.json.JSONObject

class TpgCashoutRequest : WltTransaction {

    constructor(amountInCents: Int, wallet: WltWallet) : super(
        currency = "MYR",
        amountInCents = amountInCents,
        transactionType = TransactionType.Credit,
        isCompleted = false,
        factor = TransactionFactor.Negative,
        wallet = wallet
    ) {
        // Owner is the signed-in user's id, or null when no user is current.
        this.ownerUuid = OMUniverse.shared().currentUser?.user?.id
    }

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "tpg_cashout_requests"
    }

    private var referenceNumber: String? = null

    constructor(json: JSONObject) : super(json) {
        this.referenceNumber = json.optStringOrNull("referenceNumber")
    }

    override fun toJson(): JSONObject {
        // A missing reference is written as an explicit JSON null rather than dropped.
        return super.toJson().put("referenceNumber", this.referenceNumber ?: JSONObject.NULL)
    }

}
