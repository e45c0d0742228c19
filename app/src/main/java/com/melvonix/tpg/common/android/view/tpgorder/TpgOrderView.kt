/*
 * Shows the promotion applied to an order: the promo code, either the discount amount or a
 * not-valid label, and a matching set of colors, icon and background. The constructor inflates the
 * layout named by the Firmament_viewLayout attribute and finds the child views by id name.
 * configure then fills them from one TpgOrder and can be called again for another order.
 */
package com.melvonix.tpg.common.android.view.tpgorder

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.view.ViewGroup
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.AppTheme
import com.melvonix.tpg.common.android.view.appColor
import com.melvonix.tpg.domain.priceDisplay
import com.melvonix.tpg.domain.merchantable.TpgOrder

open class TpgOrderView: FrameLayout, TpgOrderViewProtocol {

    constructor(
        context: Context,
        attrs: AttributeSet
    ) : super(context, attrs) {
        context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0).apply {
            try {
                // Without that attribute nothing is inflated, the lookups below find no views, and
                // configure leaves them alone.
                if (getResourceId(R.styleable.Firmament_viewLayout, 0) != 0) inflate(context, getResourceId(R.styleable.Firmament_viewLayout, 0), this@TpgOrderView)
            } finally {
                recycle()
            }
        }

        promoCodeTextView = findViewById(context.resources.getIdentifier("promoCodeTextView", "id", context.packageName))
        discountedValueTextView = findViewById(context.resources.getIdentifier("discountedValueTextView", "id", context.packageName))
        discountScopeTextView = findViewById(context.resources.getIdentifier("discountScopeTextView", "id", context.packageName))
        promotionIcon = findViewById(context.resources.getIdentifier("promotionIcon", "id", context.packageName))
        appliedPromotionLayout = findViewById(context.resources.getIdentifier("appliedPromotionLayout", "id", context.packageName))

    }

    /**
     * These null initializers are declared after the constructor, but they run before its body, so
     * the lookups there are not overwritten.
     */
    private var promoCodeTextView: TextView? = null
    private var discountedValueTextView: TextView? = null
    private var discountScopeTextView: TextView? = null
    private var promotionIcon: ImageView? = null
    private var appliedPromotionLayout: ViewGroup? = null

    override fun configure(item: TpgOrder) {
        // The code is shown even when the order has no promotion; in that case only the promotion
        // block below is hidden.
        promoCodeTextView?.text = item.promoCode
        item.promotion?.let {
            appliedPromotionLayout?.visibility = VISIBLE
            // A missing discount counts as zero, which is shown as not valid
            (item.discountedValueCents ?: 0).let {
                // Only a positive value counts as an applied discount; zero and negative values
                // are shown as not valid.
                if (it > 0) {
                    // The positive amount is formatted by priceDisplay with the "RM" label, and a
                    // minus sign is put in front of it.
                    discountedValueTextView?.text = "-" + it.priceDisplay("RM")
                    discountedValueTextView?.setTextColor(appColor(AppTheme.Color.SECONDARY))
                    promoCodeTextView?.setTextColor(appColor(AppTheme.Color.PRIMARY))
                    promotionIcon?.setImageResource(R.drawable.ic_voucher_accent)
                    appliedPromotionLayout?.setBackgroundResource(R.drawable.bg_alternative_alpha8_rounded4)
                } else {
                    discountedValueTextView?.text = "Not Valid"
                    discountedValueTextView?.setTextColor(appColor(AppTheme.Color.TERTIARY))
                    promoCodeTextView?.setTextColor(appColor(AppTheme.Color.TERTIARY))
                    promotionIcon?.setImageResource(R.drawable.ic_voucher_error_accent)
                    appliedPromotionLayout?.setBackgroundResource(R.drawable.bg_quinary_rounded4)
                }
            }
        } ?: run {
            // Only visibility changes here, so colors, icon and texts from an earlier order stay
            // on the hidden views.
            appliedPromotionLayout?.visibility = GONE
        }
    }
}
