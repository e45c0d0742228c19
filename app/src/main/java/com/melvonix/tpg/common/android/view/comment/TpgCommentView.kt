/*
 * Renders one comment as a bubble by inflating a layout named in XML into itself and then filling
 * two text children found by resource name. The lookups only work because inflation runs first in
 * init. configure can be called again with another comment and replaces both texts.
 */
package com.melvonix.tpg.common.android.view.comment

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.communications.TpgComment
import com.melvonix.tpg.domain.relative

/**
 * One chat bubble: the comment's body and how long ago it was published. Children come from the
 * Firmament_viewLayout attribute and are looked up by name.
 */
class TpgCommentView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), TpgCommentViewProtocol {

    /**
     * Stays null when the inflated layout has no view with this name, and configure then skips it.
     */
    private var bodyTextView: TextView? = null
    private var publishAtTextView: TextView? = null

    init {
        context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0).apply {
            try {
                val layoutResId = getResourceId(R.styleable.Firmament_viewLayout, 0)
                // A zero resource id means the attribute is absent, so nothing is inflated and the
                // children below are not found.
                if (layoutResId != 0) inflate(context, layoutResId, this@TpgCommentView)
            } finally {
                recycle()
            }
        }

        bodyTextView = findViewById(context.resources.getIdentifier("bodyTextView", "id", context.packageName))
        publishAtTextView = findViewById(context.resources.getIdentifier("publishAtTextView", "id", context.packageName))
    }

    override fun configure(item: TpgComment) {
        bodyTextView?.text = item.body
        // relative gets the pattern and the whole comment, not just the date.
        publishAtTextView?.text = item.publishAt.relative("d MMM yyyy", item)
    }
}
