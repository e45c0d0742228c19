/*
 * Custom FrameLayout that inflates the layout named by the viewLayout attribute and fills its text
 * views from a TpgCustomerProfile. The constructor inflates first, then looks up each text view by
 * resource name, so only views present in the inflated layout are found. configure then writes
 * each field and skips any view that was not found.
 */
package com.melvonix.tpg.common.android.view.tpgcustomerprofile

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.formatted
import com.melvonix.tpg.domain.profiles.TpgCustomerProfile

open class TpgCustomerProfileView : FrameLayout, TpgCustomerProfileViewProtocol {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val typedArray = context.theme.obtainStyledAttributes(
            attrs, R.styleable.Firmament, 0, 0)

        try {
            // A missing attribute yields 0, so no layout is inflated and every lookup below
            // returns null.
            typedArray.getResourceId(R.styleable.Firmament_viewLayout, 0).takeIf { it != 0 }?.let {
                FrameLayout.inflate(context, it, this)
            }
        } finally {
            // The typed array is recycled even when inflation throws.
            typedArray.recycle()
        }

        // IDs are resolved by name in the app package; getIdentifier returns 0 for an unknown
        // name, so no view matches and the field stays null.
        nameTextView = this.findViewById(context.resources.getIdentifier(
            "nameTextView",
            "id",
            context.packageName
        ))
        titleTextView = this.findViewById(context.resources.getIdentifier(
            "titleTextView",
            "id",
            context.packageName
        ))
        createdAtTextView = this.findViewById(context.resources.getIdentifier(
            "createdAtTextView",
            "id",
            context.packageName
        ))
        modifiedAtTextView = this.findViewById(context.resources.getIdentifier(
            "modifiedAtTextView",
            "id",
            context.packageName
        ))
        userTextView = this.findViewById(context.resources.getIdentifier(
            "userTextView",
            "id",
            context.packageName
        ))
        // The count view is looked up under the name quotationRequestsTextView.
        quotationRequestsCountTextView = this.findViewById(context.resources.getIdentifier(
            "quotationRequestsTextView",
            "id",
            context.packageName
        ))
    }

    /**
     * These initialisers run before the secondary constructor's body, so the lookups above are not
     * overwritten with null.
     */
    private var nameTextView: TextView? = null
    private var titleTextView: TextView? = null
    private var createdAtTextView: TextView? = null
    private var modifiedAtTextView: TextView? = null
    private var userTextView: TextView? = null
    private var quotationRequestsCountTextView: TextView? = null

    override fun configure(item : TpgCustomerProfile) {
        this.nameTextView?.text = item.name
        this.titleTextView?.text = item.title
        this.createdAtTextView?.text = item.createdAt.formatted()
        // A null modifiedAt clears the text.
        this.modifiedAtTextView?.text = item.modifiedAt?.formatted()
        this.userTextView?.text = item.user.toString()
        this.quotationRequestsCountTextView?.text = item.quotationRequestsCount.toString()
    }
}
