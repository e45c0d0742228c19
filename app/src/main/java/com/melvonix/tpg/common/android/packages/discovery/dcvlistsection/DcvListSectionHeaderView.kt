/*
 * A frame layout that inflates a header layout, finds its title, subtitle and action button by
 * resource name, and shows or hides them for a DcvListSection. configure(item) records the section
 * and sets each view's visibility from the title, subtitle and moreUrl. configure(title, item)
 * shows only the given title and leaves the recorded section unchanged. The delegate is held
 * weakly and is set by the view holder.
 */
package com.melvonix.tpg.common.android.packages.discovery.dcvlistsection

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.packages.discovery.DcvListSection
import java.lang.ref.WeakReference

open class DcvListSectionHeaderView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    var section: DcvListSection? = null
        private set
    protected var titleTextView: TextView? = null
    protected var subtitleTextView: TextView? = null
    protected var actionButton: Button? = null
    var delegate: WeakReference<Delegate>? = null

    init {
        context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0).run {
            try {
                // With no viewLayout attribute, the header holder's default cell layout is used.
                val layoutResource = getResourceId(R.styleable.Firmament_viewLayout, DcvListSectionHeaderViewHolder.Companion.layoutResource)
                // A zero id skips inflation, so the lookups below may find nothing and configure
                // then changes nothing.
                if (layoutResource != 0) {
                    inflate(context, layoutResource, this@DcvListSectionHeaderView)
                }
            } finally {
                // Recycling in finally releases the TypedArray even if inflation throws.
                recycle()
            }
            // Views are looked up by name so that custom layouts can supply them
            titleTextView = findViewById(context.resources.getIdentifier("titleTextView", "id", context.packageName))
            subtitleTextView = findViewById(context.resources.getIdentifier("subtitleTextView", "id", context.packageName))
            actionButton = findViewById(context.resources.getIdentifier("actionButton", "id", context.packageName))


        }
    }

    open fun configure(item: DcvListSection) {
        section = item
        titleTextView?.text = item.title
        // A blank or null title hides the view instead of leaving an empty gap.
        titleTextView?.visibility = if(!item.title.isNullOrBlank()) View.VISIBLE else View.GONE

        subtitleTextView?.text = item.subtitle
        subtitleTextView?.visibility = if(!item.subtitle.isNullOrBlank()) View.VISIBLE else View.GONE

        // The button shows whenever moreUrl is non-null, even if it is blank.
        actionButton?.visibility = if (item.moreUrl != null) View.VISIBLE else View.GONE
    }

    /**
     * The item argument is not read here, and section keeps its previous value.
     */
    open fun configure(title: String, item: DcvListSection) {
        titleTextView?.text = title
        titleTextView?.visibility = if(title.isNotBlank()) View.VISIBLE else View.GONE
        actionButton?.visibility = View.GONE
        subtitleTextView?.visibility = View.GONE
    }

    interface Delegate {
        fun onConfigureHeaderView(section: DcvListSection, title: String?, headerView: View)
        fun onUpdateSection(section: DcvListSection)
    }

}
