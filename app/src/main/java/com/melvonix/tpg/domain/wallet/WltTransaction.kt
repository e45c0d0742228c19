/*
 * Base wallet transaction holding a currency, an amount in cents, a type, a completion flag, a
 * sign factor and a wallet reference. It is built either from values, which wraps the wallet in an
 * OMReference, or from JSON. toJson writes the same fields back on top of the parent's output, and
 * subclasses extend both the JSON constructor and toJson with their own fields.
 */
package com.melvonix.tpg.domain.wallet

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow

import org.json.JSONObject

open class WltTransaction : DomainObject {

    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path = "wlt_transactions"
    }

    enum class TransactionType(val value: String) {
        PendingDebit("PENDING_DEBIT"),
        Debit("DEBIT"),
        Credit("CREDIT"),
        ReversedCredit("REVERSED_CREDIT"),
        ;
    }

    val currency: String
    /**
     * Whole cents: 12345 is shown as 123.45 by displayPrice.
     */
    val amountInCents: Int
    val transactionType: TransactionType
    val isCompleted: Boolean
    /**
     * Written as the enum's string value but read back with getInt; org.json's getInt also parses
     * a numeric string, so "-1" round-trips to Negative.
     */
    val factor: TransactionFactor
    var wallet: OMReference<WltWallet>

    constructor(currency: String, amountInCents: Int, transactionType: TransactionType, isCompleted: Boolean, factor: TransactionFactor, wallet: WltWallet): super() {
        this.currency = currency
        this.amountInCents = amountInCents
        this.transactionType = transactionType
        this.isCompleted = isCompleted
        this.factor = factor
        this.wallet = OMReference(wallet)
    }

    constructor(json: JSONObject) : super(json) {
        this.amountInCents = json.getInt("amountInCents")
        this.currency = json.getString("currency")
        // The factor is stored as a number but matched against the enum's string value
        this.factor = TransactionFactor.values().firstOrNull { json.getInt("factor").toString() == it.value }!!
        this.isCompleted = json.getBoolean("isCompleted")
        // A transactionType string that matches no value leaves null, and the !! then throws a
        // NullPointerException; the factor lookup above behaves the same way.
        this.transactionType = TransactionType.values().firstOrNull { json.getString("transactionType") == it.value }!!
        this.wallet = OMReference(json.getJSONObject("wallet").getString("id").uuidOrThrow, WltWallet::class.java)
    }

    override fun toJson(): JSONObject {
        return super
            .toJson()
            .put("currency", this.currency)
            .put("amountInCents", this.amountInCents)
            .put("transactionType", this.transactionType.value)
            .put("isCompleted", this.isCompleted)
            .put("factor", this.factor.value)
            .put("wallet", this.wallet.toJson())

    }

    enum class TransactionFactor(val value: String) {
        Positive("1"),
        Negative("-1"),
        Neutral("0"),
        ;
    }

    /**
     * Not stored on the object; transactionStatus derives it from isCompleted and factor.
     */
    enum class TransactionStatus(val value: String) {
        Pending("PENDING"),
        Approved("APPROVED"),
        Rejected("REJECTED"),
        ;
    }
}
