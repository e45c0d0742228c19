/*
 * Holds a wallet's reference to a transporter profile, references to its transactions and a set of
 * integer totals, and converts all of this to and from JSON. The profile constructor links the
 * profile and copies its user id and group id into the owner and group fields. The JSON
 * constructor reads the same keys that toJson writes, and any missing count or total becomes 0.
 * Transactions are kept only as id references, and the companion supplies the "wlt_wallets" path
 * for universe sync.
 */
package com.melvonix.tpg.domain.wallet

import com.melvonix.firmament.domain.DomainObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import com.melvonix.tpg.domain.profiles.TpgTransporterProfile

import org.json.JSONArray
import org.json.JSONObject

/**
 * WltWallet
 */
class WltWallet: DomainObject {
    companion object : OMObjectProtocol.UniverseSyncSupporting {
        override val path = "wlt_wallets"
    }

    var tpgTransporterProfile: OMReference<TpgTransporterProfile>? = null
    /**
     * Starts as an empty list, and the JSON constructor also falls back to an empty list when the
     * key is absent, so it is null only if something assigns null later; toJson writes null as an
     * empty array.
     */
    var transactions: List<OMReference<WltTransaction>>? = ArrayList<OMReference<WltTransaction>>()
    var transactionsCount: Int = 0
    /**
     * The totals are whole numbers that the display extensions divide by 100, so a stored 1250 is
     * shown as 12.50.
     */
    var transactionsAvailableBalance: Int = 0
    var transactionsFloatingBalance: Int = 0
    var transactionsAlltimeEarned: Int = 0
    var transactionsPendingCashout: Int = 0
    var transactionsAlltimeWithdrawn: Int = 0

    /**
     * Normal initializer
     */
    constructor(tpgTransporterProfile: TpgTransporterProfile? = null) {
        // With a null profile, the reference, ownerUuid and groupUuid all keep their defaults.
        if (tpgTransporterProfile != null) {
            this.tpgTransporterProfile = OMReference<TpgTransporterProfile>(tpgTransporterProfile)

            this.ownerUuid = tpgTransporterProfile.user.id
            this.groupUuid = tpgTransporterProfile.groupUuid
        }
    }

    /**
     * Deserializes json object
     */
    constructor(json: JSONObject): super(json) {
        this.transactionsCount = json.optInt("transactionsCount", 0)

        this.tpgTransporterProfile = json.optJSONObject("tpgTransporterProfile")?.let {
            // Only the "id" field of the nested object is read, and getString throws a
            // JSONException when that field is missing.
            OMReference<TpgTransporterProfile>(it.getString("id").uuidOrThrow, TpgTransporterProfile::class.java)
        }

        val transactionsJson = json.optJSONArray("transactions")
        this.transactions = transactionsJson?.let {
            val results: ArrayList<OMReference<WltTransaction>> = ArrayList()

            for (index in 0..< it.length()) {
                val jsonReference = it.opt(index)

                // An entry that is not a JSON object, such as a bare string or null, maps to null
                // and is dropped, so the list can be shorter than the JSON array.
                val reference: OMReference<WltTransaction>? = when (jsonReference) {
                    is JSONObject -> {
                        val id = jsonReference.getString("id")
                        val idUuid = id.uuidOrThrow
                        OMReference<WltTransaction>(idUuid, WltTransaction::class.java)
                    }
                    else -> null
                }

                reference?.let { results.add(it) }
            }

            results.toTypedArray().toMutableList()
        } ?: ArrayList<OMReference<WltTransaction>>()

        this.transactionsAvailableBalance = json.optInt("transactionsAvailableBalance", 0)
        this.transactionsFloatingBalance = json.optInt("transactionsFloatingBalance", 0)
        this.transactionsAlltimeEarned = json.optInt("transactionsAlltimeEarned", 0)
        this.transactionsPendingCashout = json.optInt("transactionsPendingCashout", 0)
        this.transactionsAlltimeWithdrawn = json.optInt("transactionsAlltimeWithdrawn", 0)
    }

    /**
     * Serializes this object
     */
    override fun toJson(): JSONObject {
        // An unset profile is written as JSONObject.NULL, so the key is present either way.
        return super.toJson()
            .put("tpgTransporterProfile", this.tpgTransporterProfile?.toJson() ?: JSONObject.NULL)
            .put("transactions", JSONArray().apply {
                for (transaction in this@WltWallet.transactions ?: emptyList()) {
                    this.put(transaction.toJson())
                }
            })
            .put("transactionsCount", this.transactionsCount)
            .put("transactionsAvailableBalance", this.transactionsAvailableBalance)
            .put("transactionsFloatingBalance", this.transactionsFloatingBalance)
            .put("transactionsAlltimeEarned", this.transactionsAlltimeEarned)
            .put("transactionsPendingCashout", this.transactionsPendingCashout)
            .put("transactionsAlltimeWithdrawn", this.transactionsAlltimeWithdrawn)
    }
}
