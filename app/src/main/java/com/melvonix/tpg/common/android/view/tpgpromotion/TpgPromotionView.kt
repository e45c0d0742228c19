package com.melvonix.tpg.common.android.view.tpgpromotion

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.formatted
import com.melvonix.tpg.domain.merchantable.TpgPromotion
import com.melvonix.tpg.packages.merchantable.promotions.MerchPromotion

/**
 * Inflates the layout named by the Firmament_viewLayout attribute into this frame, then binds its
 * text views by resource name.
 */
class TpgPromotionView : FrameLayout, TpgPromotionViewProtocol {
    private var titleTextView: TextView? = null
    private var summaryTextView: TextView? = null
    private var fundingModeTextView: TextView? = null
    private var promoCodeTextView: TextView? = null
    private var validFromTextView: TextView? = null
    private var validUntilTextView: TextView? = null
    private var limitPerUserTextView: TextView? = null

    private var maximumRedemptionCountTextView: TextView? = null
    private var minimumSpentTextView: TextView? = null
    private var discountPercentageTextView: TextView? = null
    private var discountValueCentsTextView: TextView? = null
    private var maximumDiscountValueCentsTextView: TextView? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val ta = context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0)
        try {
            val layoutId = ta.getResourceId(R.styleable.Firmament_viewLayout, 0)
            // A layout id of 0 means the attribute is absent. Nothing is inflated, every field
            // below stays null and configure does nothing.
            if (layoutId != 0) {
                inflate(context, layoutId, this)
            }
        } finally {
            // Recycled in finally so the TypedArray is released even if inflate throws.
            ta.recycle()
        }

        // Ids are resolved by name in the app package at runtime, so any layout that declares
        // these names works. A field stays null when no matching view is found, and configure
        // skips it.
        this.titleTextView = this.findViewById(context.resources.getIdentifier("titleTextView", "id", context.packageName))
        this.summaryTextView = this.findViewById(context.resources.getIdentifier("summaryTextView", "id", context.packageName))
        this.fundingModeTextView = this.findViewById(context.resources.getIdentifier("fundingModeTextView", "id", context.packageName))
        this.promoCodeTextView = this.findViewById(context.resources.getIdentifier("promoCodeTextView", "id", context.packageName))
        this.validFromTextView = this.findViewById(context.resources.getIdentifier("validFromTextView", "id", context.packageName))
        this.validUntilTextView = this.findViewById(context.resources.getIdentifier("validUntilTextView", "id", context.packageName))
        this.limitPerUserTextView = this.findViewById(context.resources.getIdentifier("limitPerUserTextView", "id", context.packageName))

        this.maximumRedemptionCountTextView = this.findViewById(context.resources.getIdentifier("maximumRedemptionCountTextView", "id", context.packageName))
        this.minimumSpentTextView = this.findViewById(context.resources.getIdentifier("minimumSpentTextView", "id", context.packageName))
        this.discountPercentageTextView = this.findViewById(context.resources.getIdentifier("discountPercentageTextView", "id", context.packageName))
        this.discountValueCentsTextView = this.findViewById(context.resources.getIdentifier("discountValueCentsTextView", "id", context.packageName))
        this.maximumDiscountValueCentsTextView = this.findViewById(context.resources.getIdentifier("maximumDiscountValueCentsTextView", "id", context.packageName))
    }

    /**
     * Configure the view with its data model [TpgPromotion]
     *
     * @param item The [TpgPromotion] to be set as data model.
     */
    override fun configure(item: TpgPromotion) {
        this.titleTextView?.text = item.title
        this.summaryTextView?.text = item.summary ?: ""
        this.validUntilTextView?.text = item.validUntil?.let { "Valid till " + it.formatted() } ?: ""
        // Minimum spend in cents is shown in ringgit, e.g. 1050 becomes "Min. Spend RM10.50".
        // Scopes other than LINE_ITEMS and ORDER show RM0.00.
        this.minimumSpentTextView?.text = String.format("Min. Spend RM%.2f", (when (item.promoScope) {
            MerchPromotion.PromoScope.LINE_ITEMS -> item.minimumLineItemsCents
            MerchPromotion.PromoScope.ORDER -> item.minimumOrderCents
            else -> 0
        }) / 100f)
        // Shown as the raw number with no currency formatting, e.g. 1050, not RM10.50.
        this.discountValueCentsTextView?.text = item.discountValueCents.toString()
        this.fundingModeTextView?.text = item.fundingMode
        this.promoCodeTextView?.text = item.promoCode
        this.limitPerUserTextView?.text = item.limitPerUser.toString()
        this.maximumDiscountValueCentsTextView?.text = item.maximumDiscountValueCents.toString()
        this.maximumRedemptionCountTextView?.text = item.maximumRedemptionCount.toString()
        this.discountPercentageTextView?.text = item.discountPercentage.toString()

    }
}
