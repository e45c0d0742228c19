/*
 * Renders one notification message by inflating a layout named in XML into itself and filling two
 * text children looked up by resource name. The lookups rely on inflation having run earlier in
 * init. configure then writes the body and creation time, and a later call replaces them.
 */
package com.melvonix.tpg.common.android.view.notifmessage

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.formatted
import com.melvonix.tpg.domain.messaging.NotifMessage

/**
 * One notification message: its body (plain, else the HTML body) and its date. Children come
 * from the Firmament_viewLayout attribute and are looked up by name.
 */
class NotifMessageView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), NotifMessageViewProtocol {

    private var bodyTextView: TextView? = null
    private var createdAtTextView: TextView? = null

    init {
        context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0).apply {
            try {
                val layoutResId = getResourceId(R.styleable.Firmament_viewLayout, 0)
                if (layoutResId != 0) inflate(context, layoutResId, this@NotifMessageView)
            } finally {
                recycle()
            }
        }

        bodyTextView = findViewById(context.resources.getIdentifier("bodyTextView", "id", context.packageName))
        createdAtTextView = findViewById(context.resources.getIdentifier("createdAtTextView", "id", context.packageName))
    }

    override fun configure(item: NotifMessage) {
        // The plain body wins, and the HTML body is parsed in compact mode only when the plain
        // body is null. With neither set, the text becomes null.
        bodyTextView?.text = item.body ?: item.bodyHtml?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT) }
        // The pattern gives day, short month and year, then 12-hour time with an AM/PM marker.
        createdAtTextView?.text = item.createdAt.formatted("d MMM yyyy, h:mma")
    }
}
