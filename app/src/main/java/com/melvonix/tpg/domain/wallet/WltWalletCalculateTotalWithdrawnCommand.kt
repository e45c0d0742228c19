/*
 * Builds the "calculate_total_withdrawn" command for the WltWallet class. It sends the wallet id
 * and an optional date range, and results or errors go to the completion handed to StaticCommand.
 */
package com.melvonix.tpg.domain.wallet

import com.melvonix.firmament.command.StaticCommand
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.iso8601Format

import java.util.Date

import org.json.JSONObject

/**
 * WltWalletCalculateTotalWithdrawnCommand
 */
class WltWalletCalculateTotalWithdrawnCommand(
    private val wallet: OMReference<WltWallet>,
    private val startDate: Date? = null,
    private val endDate: Date? = null,
    completion: (JSONObject?, Exception?) -> Unit
): StaticCommand<WltWallet>(WltWallet::class.java, completion) {
    override val commandName: String = "calculate_total_withdrawn"

    /**
     * Only the wallet's id is serialized, not the whole wallet, and a missing date is written as
     * JSON null.
     */
    override fun toJson(): JSONObject = super.toJson()
        .put("wallet", this.wallet.id)
        .put("startDate", this.startDate?.iso8601Format ?: JSONObject.NULL)
        .put("endDate", this.endDate?.iso8601Format ?: JSONObject.NULL)
}
