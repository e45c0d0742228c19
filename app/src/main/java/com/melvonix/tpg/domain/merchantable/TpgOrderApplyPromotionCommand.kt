/*
 * Command that asks the server to apply one promotion to the receiving order; it keeps just the
 * promotion's UUID and adds it to the base JSON payload.
 */
package com.melvonix.tpg.domain.merchantable

import com.melvonix.firmament.command.OMCommand
import org.json.JSONObject
import java.util.UUID

class TpgOrderApplyPromotionCommand(
    receiver: TpgOrder,
    promotion: TpgPromotion,
    completion: ((TpgOrder?, JSONObject?, Exception?) -> Unit)?) : OMCommand<TpgOrder>(receiver, completion) {
    override val commandName = "apply_promotion"
    private val promotion: UUID

    init {
        this.promotion = promotion.id
    }

    override fun toJson(): JSONObject {
        return super.toJson()
            .put("promotion", promotion)
    }
}
