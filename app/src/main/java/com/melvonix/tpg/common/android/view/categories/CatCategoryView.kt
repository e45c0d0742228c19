/*
 * Shows one CatCategory in a FrameLayout whose content comes from the layout named by the view's
 * Firmament_viewLayout attribute. The constructor inflates that layout, then looks up each child
 * by resource name, so a child missing from a given layout leaves its field null and every later
 * safe call skips it. configure copies the model into the text views, the icon and the chevron or
 * indicator visibility. setSelected swaps the indicator's checkmark drawable.
 */
package com.melvonix.tpg.common.android.view.categories

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.melvonix.firmament.serialization.formatted
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.setPhotoFile
import com.melvonix.tpg.packages.categories.CatCategory

open class CatCategoryView : FrameLayout, CatCategoryViewProtocol {

    private var titleTextView: TextView? = null
    private var categoryParentPathTextView: TextView? = null
    private var categoryTypeTextView: TextView? = null
    private var summaryTextView: TextView? = null
    private var sequenceTextView: TextView? = null
    private var publishAtTextView: TextView? = null
    private var unpublishAtTextView: TextView? = null
    private var iconView: ImageView? = null
    private var chevronView: ImageView? = null
    private var selectionIndicator: ImageView? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // The TypedArray is recycled in finally so it is released even if inflation throws.
        val styled = getContext().theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0)
        try {
            // A default of 0 means no layout was given; inflation is then skipped, the view has no
            // children and all fields below stay null.
            val layoutId = styled.getResourceId(R.styleable.Firmament_viewLayout, 0)

            if (layoutId != 0) {
                inflate(context, layoutId, this)
            }
        } finally {
            styled.recycle()
        }

        // These lookups must run after inflate, since before it there are no children to find; ids
        // are resolved by name in the app's package rather than through R.id constants.
        titleTextView = findViewById(context.resources.getIdentifier("titleTextView", "id", context.packageName))
        categoryParentPathTextView = findViewById(context.resources.getIdentifier("categoryParentPathTextView", "id", context.packageName))
        categoryTypeTextView = findViewById(context.resources.getIdentifier("categoryTypeTextView", "id", context.packageName))
        summaryTextView = findViewById(context.resources.getIdentifier("summaryTextView", "id", context.packageName))
        sequenceTextView = findViewById(context.resources.getIdentifier("sequenceTextView", "id", context.packageName))
        publishAtTextView = findViewById(context.resources.getIdentifier("publishAtTextView", "id", context.packageName))
        unpublishAtTextView = findViewById(context.resources.getIdentifier("unpublishAtTextView", "id", context.packageName))
        iconView = findViewById(context.resources.getIdentifier("iconView", "id", context.packageName))
        chevronView = findViewById(context.resources.getIdentifier("chevronView", "id", context.packageName))
        selectionIndicator = findViewById(context.resources.getIdentifier("selectionIndicator", "id", context.packageName))
    }

    override fun configure(item: CatCategory) {
        titleTextView?.text = item.title ?: "Unknown"
        // The parent path is joined in list order, for example ["Home", "Music"] becomes "Home,
        // Music"; an empty list gives an empty string.
        categoryParentPathTextView?.text = item.categoryParentPath.joinToString(", ")
        categoryTypeTextView?.text = item.categoryType.name
        summaryTextView?.text = item.summary
        sequenceTextView?.text = item.sequence.toString()
        // A missing date sets null text, which the TextView shows as empty.
        publishAtTextView?.text = item.publishAt?.formatted()
        unpublishAtTextView?.text = item.unpublishAt?.formatted()

        // apply returns the non-null icon, so the run branch runs only when icon is null.
        item.icon?.apply {
            iconView?.setPhotoFile(context, this)
            iconView?.visibility = VISIBLE
        } ?: run {
            // Clearing the image stops an icon from an earlier configure call showing for a
            // category without one.
            iconView?.setImageResource(0)
            iconView?.visibility = GONE
        }

        // Categories with subcategories show a chevron, and leaves show the selection indicator
        // instead, for example a count of 3 shows the chevron and 0 shows the indicator.
        if (item.subcategoriesCount > 0) {
            chevronView?.visibility = VISIBLE
            selectionIndicator?.visibility = GONE

        } else {
            chevronView?.visibility = GONE
            selectionIndicator?.visibility = VISIBLE
        }
    }

    override fun setSelected(selected: Boolean) {
        // super keeps the View's own selected state, and the drawable then mirrors it.
        super.setSelected(selected)
        selectionIndicator?.setImageResource(if (selected)
            R.drawable.ic_checkmark_accent_checked
        else
            R.drawable.ic_checkmark_accent_unchecked
        )
    }
}
