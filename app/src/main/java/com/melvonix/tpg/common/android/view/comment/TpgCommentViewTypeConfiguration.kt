/*
 * Chooses one of three comment cell layouts for each TpgComment from its author type, the comment
 * it replies to, the thread's root comment and the signed-in user. Both profile values are read
 * lazily from OMUniverse's current user on first use, so this instance never sees a later sign-in
 * change. Every view type maps to the same viewClass holder.
 */
package com.melvonix.tpg.common.android.view.comment

import android.view.View
import com.melvonix.firmament.identity.OMProfile
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.firmament.view.adapter.ItemViewConfiguration
import com.melvonix.firmament.view.adapter.ItemViewConfigurator
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.communications.TpgComment
import com.melvonix.tpg.domain.profiles.TpgCustomerProfile
import com.melvonix.tpg.domain.profiles.tpgCustomerProfile
import kotlin.reflect.KClass

class TpgCommentViewTypeConfiguration(
    private val rootCommentId: OMReference<TpgComment>?,
    private val viewClass: KClass<TpgCommentViewHolder>,
    private val onViewHolderConfigured: ((TpgComment, View, position: Int) -> Unit)? = null
) : ItemViewConfigurator<TpgComment, TpgCommentViewHolder> {


    /**
     * Only the user's first profile counts when detecting outgoing comments; the value is null
     * when there is no current user or no profiles.
     */
    private val currentProfile: OMReference<OMProfile>? by lazy {
        OMUniverse.shared().currentUser?.user?.profiles?.firstOrNull()
    }


    private val currentCustomerProfile: TpgCustomerProfile? by lazy {
        OMUniverse.shared().currentUser?.user?.tpgCustomerProfile
    }


    override fun viewConfigurationForViewType(viewType: Int): ItemViewConfiguration<TpgComment, TpgCommentViewHolder> =
        ItemViewConfiguration(viewType, viewClass)


    override fun layoutForItem(item: TpgComment): Int {
        // The replied-to comment decides when present, otherwise the item itself
        val replyMessageByCustomer =
            item.inReplyTo?.actualObject?.let { it.authorType == TpgComment.AuthorType.Customer }
                ?: (item.authorType == TpgComment.AuthorType.Customer)

        // Without a root comment, a signed-in customer is treated as owning the thread
        val threadMessageByCustomer =
            if (rootCommentId != null || currentCustomerProfile == null) {
                // An unresolved root (actualObject null) counts as not customer-owned, and with
                // neither a root nor a customer profile this is false.
                rootCommentId?.actualObject?.authorType == TpgComment.AuthorType.Customer
            } else {
                true
            }

        return when {
            // Announcement is checked first: admin comments, or customer replies in a thread not
            // owned by a customer, e.g. a customer reply under an admin-rooted thread.
            item.authorType == TpgComment.AuthorType.Admin || (replyMessageByCustomer && !threadMessageByCustomer) ->
                R.layout.cell_tpg_comment_announcement

            // The author null check keeps a missing author from matching a missing profile as two
            // equal nulls.
            item.author != null && item.author?.id == currentProfile?.id ->
                R.layout.cell_tpg_comment_outgoing

            else ->
                R.layout.cell_tpg_comment_incoming
        }
    }


    /**
     * Base handling runs before the optional caller callback.
     */
    override fun onViewHolderConfigured(item: TpgComment, itemView: View, position: Int) {
        super.onViewHolderConfigured(item, itemView, position)
        onViewHolderConfigured?.invoke(item, itemView, position)
    }
}
