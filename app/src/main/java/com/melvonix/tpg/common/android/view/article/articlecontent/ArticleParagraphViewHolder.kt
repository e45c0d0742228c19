/*
 * Shows an article paragraph's body text in a list row's TextView. The plain configure sets the
 * text as it is. The overload that takes a URL callback instead finds every web URL in the body
 * and attaches a clickable span to it, so a tap hands that URL string to the callback.
 */
package com.melvonix.tpg.common.android.view.article.articlecontent

import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import android.widget.TextView
import com.melvonix.firmament.view.ModelViewHolder
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.packages.article.ArticleParagraph

open class ArticleParagraphViewHolder(itemView: View, listener: ArrayAdapter.OnItemSelectListener<ArticleParagraph>?) : ModelViewHolder<ArticleParagraph>(itemView, listener) {

    /**
     * Null when the row layout has no view with this id; every write goes through ?. so binding
     * then does nothing.
     */
    val bodyTextView: TextView? = itemView.findViewById(R.id.bodyTextView)

    override fun configure(item: ArticleParagraph) {
        bodyTextView?.text = item.body ?: ""
    }

    /**
     * With no callback this falls back to plain text. With a callback, a null or blank body
     * clears the view's text and returns early.
     */
    fun configure(item: ArticleParagraph, onClickUrl: ((String) -> Unit)? = null) {
        if (onClickUrl == null) {
            configure(item)
            return
        }

        // A body that is blank, such as "   ", becomes null here, so the view is cleared instead
        // of getting an empty spannable.
        val body: String? = item.body?.takeUnless { it.isNullOrBlank() }
        if (body == null) {
            bodyTextView?.text = ""
            return
        }

        val spannable = SpannableString(body)

        // Make every web URL in the body clickable
        val matcher = Patterns.WEB_URL.matcher(spannable)
        while (matcher.find()) {
            val matchStart = matcher.start(); val matchEnd = matcher.end()
            // Copied into a local on each pass so that each span's click reports its own URL, not
            // the matcher's later state.
            val url = body.substring(matchStart, matchEnd)

            // Each match gets its own span, exclusive at both ends, covering exactly the matched
            // range.
            spannable.setSpan(object: ClickableSpan() {
                override fun onClick(widget: View) {
                    onClickUrl.invoke(url)
                }
            }, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        bodyTextView?.text = spannable
        // Without LinkMovementMethod the TextView does not send taps to ClickableSpan.onClick, so
        // the URLs would not respond.
        bodyTextView?.movementMethod = LinkMovementMethod.getInstance()
    }

}
