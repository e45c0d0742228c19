/*
 * Displays a discovery link's title in a frame whose inner layout comes from the Firmament
 * viewLayout attribute. The layout is inflated during construction, then the title view is found
 * by name, and configure writes the item's title into it.
 */
package com.melvonix.tpg.common.android.packages.discovery.dcvdiscoverylink

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView

import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.packages.discovery.DcvDiscoveryLink

open class DcvDiscoveryLinkView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet
) : FrameLayout(context, attrs), DcvDiscoveryLinkViewProtocol {

    private var titleTextView: TextView? = null

    init {
        context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0).run {
            try {
                getResourceId(R.styleable.Firmament_viewLayout, 0)
                    .takeIf {
                        // A resource id of 0 means the attribute is absent, so nothing is
                        // inflated.
                        it != 0
                    }?.let {
                        inflate(context, it, this@DcvDiscoveryLinkView)
                    }
            } finally {
                recycle()
            }
        }

        // Looked up by name at runtime; if the inflated layout has no such view, the field stays
        // null and configure leaves the text unset.
        titleTextView = findViewById(context.resources.getIdentifier("titleTextView", "id", context.packageName))
    }

    override fun configure(item: DcvDiscoveryLink) {
        titleTextView?.text = item.title
    }
}
