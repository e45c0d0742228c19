/*
 * Builds adapters and decorators for lists of comments. forChatBubbles takes its layout choice
 * from a configuration built from the root comment id. forConversations binds each row's author
 * label and the visibility of the quotation and rating blocks by comparing the comment's author
 * with the signed-in user's transporter profile. Both builders pass a tapped item, without its
 * position, to an optional selectAction. The two decorators wrap an adapter with fixed header or
 * footer layouts, fill those views in, and then pass them on to optional caller callbacks.
 */
package com.melvonix.tpg.common.android.view.comment

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.TextAppearanceSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.firmament.view.adapter.DataAdapterDecorator
import com.melvonix.firmament.view.adapter.DataAdapterProtocol
import com.melvonix.firmament.view.adapter.DecoratorViewConfigurator
import com.melvonix.firmament.view.adapter.SingleViewTypeConfiguration
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.AppTheme
import com.melvonix.tpg.common.android.view.appColor
import com.melvonix.tpg.domain.communications.TpgComment
import com.melvonix.tpg.domain.communications.formattedPublishAt
import com.melvonix.tpg.domain.profiles.tpgTransporterProfile
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

fun ArrayAdapter.Companion.forChatBubbles(
        rootCommentId: OMReference<TpgComment>?,
        items: Array<TpgComment>,
        groupedBy: KProperty1<TpgComment, *>? = null,
        viewHolderClass: KClass<TpgCommentViewHolder> = TpgCommentViewHolder::class,
        selectAction: ((item: TpgComment) -> Unit)? = null
): ArrayAdapter<TpgComment> {
    // The list position given to the listener is dropped here, and when selectAction is null a tap
    // does nothing.
    return ArrayAdapter(items, groupedBy, TpgCommentViewTypeConfiguration(rootCommentId, viewHolderClass), object : ArrayAdapter.OnItemSelectListener<TpgComment> {
        override fun onSelect(item: TpgComment, position: Int) {
            selectAction?.invoke(item)
        }
    })
}

fun ArrayAdapter.Companion.forConversations(
        items: Array<TpgComment>,
        itemLayout: Int = R.layout.cell_tpg_comment_quotation_info,
        viewHolderClass: KClass<TpgCommentViewHolder> = TpgCommentViewHolder::class,
        selectAction: ((item: TpgComment) -> Unit)? = null
): ArrayAdapter<TpgComment> {
    return ArrayAdapter(
            items,
            null,
            SingleViewTypeConfiguration(
                    itemLayout,
                    viewHolderClass
            ) { item: TpgComment, itemView: View, position: Int ->
                val currentUser = OMUniverse.shared().currentUser
                // This is null when no user is signed in or the user has no transporter profile.
                // In that case the block below is skipped, and the row's text and visibility stay
                // as they were.
                val currentProfile = currentUser?.user?.tpgTransporterProfile

                val authorNameTextView: TextView? = itemView.findViewById(R.id.authorNameTextView)
                val quotationLayoutView: ViewGroup? = itemView.findViewById(R.id.quotationLayout)
                val ratingLayout: ViewGroup? = itemView.findViewById(R.id.ratingLayout)
                if (currentProfile != null) {
                    // Matching ids mean the signed-in user wrote this comment, so it is labelled
                    // as their own and the quotation block is shown. Any other author gets a
                    // masked name, and the quotation block is hidden.
                    if (currentProfile.id == item.author?.id) {
                        authorNameTextView?.text = "Your Chat"
                        quotationLayoutView?.visibility = View.VISIBLE
                    } else {
                        val spannableString = SpannableString("Transporter (Name Hidden)")
                        // In "Transporter (Name Hidden)" the suffix starts at index 12 and is 13
                        // characters long. Both spans below therefore cover characters 12 to 25,
                        // the end of the string, and only that part is restyled.
                        val start = spannableString.indexOf("(Name Hidden)")
                        spannableString.setSpan(TextAppearanceSpan(itemView.context, R.style.Caption1), start, start + "(Name Hidden)".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannableString.setSpan(ForegroundColorSpan(itemView.appColor(AppTheme.Color.TERTIARY)), start, start + "(Name Hidden)".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        authorNameTextView?.text = spannableString
                        quotationLayoutView?.visibility = View.GONE
                    }
                    // The rating block is hidden for both kinds of author, but only when a profile
                    // exists.
                    ratingLayout?.visibility = View.GONE
                }
            },
            object : ArrayAdapter.OnItemSelectListener<TpgComment> {
                override fun onSelect(item: TpgComment, position: Int) {
                    selectAction?.invoke(item)
                }
            }
    )
}

/**
 * The header uses the announcement layout and the footer uses the loading layout. Each callback
 * gets only the view, because the section is ignored.
 */
fun ArrayAdapter<TpgComment>.decoratedWithAnnouncementHeader(headerViewConfiguration: ((view: View) -> Unit)? = null, footerViewConfiguration: ((view: View) -> Unit)? = null): DataAdapterDecorator<TpgComment> {
    return DataAdapterDecorator(
            this,
            DecoratorViewConfigurator(R.layout.view_tpg_comment_announcement_header) { view: View, _: DataAdapterProtocol.Section<TpgComment> ->
                headerViewConfiguration?.let {
                    it(view)
                }
            },
            DecoratorViewConfigurator(R.layout.view_loading_footer) { view: View, _: DataAdapterProtocol.Section<TpgComment> ->
                footerViewConfiguration?.let {
                    it(view)
                }
            }
    )
}

/**
 * The header is null, so only a footer is added. It shows the publish date of the first comment in
 * its section.
 */
fun ArrayAdapter<TpgComment>.decoratedWithDateFooter(footerViewConfiguration: ((view: View, section: DataAdapterProtocol.Section<TpgComment>) -> Unit)? = null): DataAdapterDecorator<TpgComment> {
    return DataAdapterDecorator(
            this,
            null,
            DecoratorViewConfigurator(R.layout.view_tpg_comment_date_footer) { view: View, section: DataAdapterProtocol.Section<TpgComment> ->
                val dateTextView: TextView? = view.findViewById(R.id.dateTextView)

                // The date is null for an empty section or when formattedPublishAt is null, and in
                // either case the date view is hidden.
                val publishDate = section.items.firstOrNull()?.formattedPublishAt
                if (publishDate != null) {
                    dateTextView?.text = publishDate
                    dateTextView?.visibility = View.VISIBLE
                } else {
                    dateTextView?.visibility = View.GONE
                }

                // The caller's callback runs after the default date binding, so it can overwrite
                // what was set above.
                footerViewConfiguration?.let {
                    it(view, section)
                }
            }
    )
}
