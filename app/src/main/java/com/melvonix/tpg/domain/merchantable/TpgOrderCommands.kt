/*
 * Extension functions that queue order commands and fold the server's reply back into the same
 * TpgOrder. Each wraps the caller's callback in an internal completion that, on success, copies
 * pricing and promo fields from the reply's output object, calls touch on the shared universe,
 * then forwards the order and raw JSON; errors skip the field updates. A permission failure while
 * building or queuing the command is reported at once with a null order.
 */
package com.melvonix.tpg.domain.merchantable

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.json.optIntOrNull
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.packages.merchantable.promotions.MerchPromotion
import org.json.JSONObject

fun TpgOrder.applyPromotion(
    promotion: TpgPromotion,
    completion: ((TpgOrder?, JSONObject?, Exception?) -> Unit)? = null
) {
    // The order passed back by the command is ignored; this callback always hands the caller this
    // receiver instead.
    val internalCompletion: (TpgOrder?, JSONObject?, Exception?) -> Unit = { order, json, error ->
        if (error != null) {
            completion?.invoke(this, json, error)
        } else {
            val output = json?.getJSONObject("output")
            output?.let { out ->

                out.optIntOrNull("total_price_cents")?.let { total ->
                    this.totalPriceCents = total

                    // The scope string must equal a PromoScope constant name for valueOf to accept
                    // it.
                    this.discountScope = out.optStringOrNull("discount_scope")
                        ?.let { scopeName ->
                            MerchPromotion.PromoScope.valueOf(scopeName)
                        }

                    this.promoCode = out.optStringOrNull("promo_code")

                    this.discountedValueCents = out.optIntOrNull("discounted_value_cents")

                    // The promotion reference is built from the argument, not from the reply.
                    this.promotion = OMReference(promotion)

                    OMUniverse.shared().touch(this)
                }
            }
            completion?.invoke(this, json, null)
        }
    }

    try {
        val command = TpgOrderApplyPromotionCommand(
            receiver = this,
            promotion = promotion,
            completion = internalCompletion
        )
        CommandManager.shared.addToQueue(command)
    } catch (exception: Permissions.ExecuteException) {
        completion?.invoke(null, null, exception)
    }
}

fun TpgOrder.checkoutAndLock(
    completion: ((TpgOrder?, JSONObject?, Exception?) -> Unit)? = null
) {
    val internalCompletion: (TpgOrder?, JSONObject?, Exception?) -> Unit = { order, json, error ->
        if (error != null) {
            completion?.invoke(this, json, error)
        } else {
            val output = json?.getJSONObject("output")
            output?.let { out ->

                if (out.has("total_price_cents")) {
                    this.totalPriceCents = out.optIntOrNull("total_price_cents")
                }

                if (out.has("discount_scope")) {
                    this.discountScope = out.optStringOrNull("discount_scope")?.let { scope ->
                        MerchPromotion.PromoScope.valueOf(scope)
                    }
                }

                if (out.has("promo_code")) {
                    this.promoCode = out.optStringOrNull("promo_code")
                }

                if (out.has("discounted_value_cents")) {
                    this.discountedValueCents = out.optIntOrNull("discounted_value_cents")
                }

                OMUniverse.shared().touch(this)
            }
            completion?.invoke(this, json, null)
        }
    }

    try {
        val command = TpgOrderCheckoutAndLockCommand(
            receiver = this,
            completion = internalCompletion
        )
        CommandManager.shared.addToQueue(command)
    } catch (exception: Permissions.ExecuteException) {
        completion?.invoke(null, null, exception)
    }
}
