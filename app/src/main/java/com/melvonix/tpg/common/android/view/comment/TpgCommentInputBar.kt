/*
 * A FrameLayout form that inflates a comment input layout, finds its body field, spinner and send
 * button by resource name, and builds a TpgComment from the typed text.
 * configure(quotationRequest, inReplyTo) must be called before model(), because quotationRequest
 * is only set there. isLoading swaps the send button for the spinner. A body counts as valid when
 * it is not blank.
 */
package com.melvonix.tpg.common.android.view.comment

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.form.FormError
import com.melvonix.tpg.common.android.view.form.FormProtocol
import com.melvonix.tpg.domain.communications.TpgComment
import com.melvonix.tpg.domain.logistics.TpgQuotationRequest
import com.melvonix.tpg.domain.profiles.TpgProfile

class TpgCommentInputBar(context: Context, attrs: AttributeSet): FrameLayout(context, attrs), FormProtocol<TpgComment> {
    /**
     * This is set only by the two-argument configure. Calling model() on valid input before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var quotationRequest: TpgQuotationRequest
    private var inReplyTo: TpgComment? = null

    var isLoading = false
        set(value) {
            field = value

            // INVISIBLE keeps the button's space so the bar does not shift while loading, whereas
            // the spinner is GONE when idle.
            sendButton?.visibility = if (value) View.INVISIBLE else View.VISIBLE
            progressBar?.visibility = if (value) View.VISIBLE else View.GONE
        }
    private var bodyEditText: EditText? = null
    private var progressBar: ProgressBar? = null
    var sendButton: ImageButton? = null
        private set



    init {
        // Handle custom layout
        context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.Firmament,
                0, 0
        ).apply {
            try {
                // A layout id that resolves to 0 becomes null, so nothing is inflated and the
                // lookups below find no views.
                val layoutResId = getResourceId(R.styleable.Firmament_viewLayout, R.layout.view_tpg_comment_input).let {
                    if (it == 0) null else it
                }
                layoutResId?.let {
                    View.inflate(context, it, this@TpgCommentInputBar)
                }
            } finally {
                // recycle runs in finally, so the TypedArray is released even if inflation throws.
                recycle()
            }
        }

        // Views are found by id name, so a custom viewLayout only has to reuse these three names.
        // A missing one leaves its field null, and every use is null-safe.
        bodyEditText = findViewById(context.resources.getIdentifier("bodyEditText", "id", context.packageName))
        progressBar = findViewById(context.resources.getIdentifier("progressBar", "id", context.packageName))
        sendButton = findViewById(context.resources.getIdentifier("sendButton", "id", context.packageName))
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        bodyEditText?.isEnabled = enabled
        sendButton?.isEnabled = enabled
    }

    override fun configure(model: TpgComment?) {
        bodyEditText?.setText(model?.body)
        // This sets the body text and the reply target but not quotationRequest.
        inReplyTo = model?.inReplyTo?.actualObject
    }

    fun configure(quotationRequest: TpgQuotationRequest, inReplyTo: TpgComment?) {
        this.quotationRequest = quotationRequest
        this.inReplyTo = inReplyTo
    }

    override fun isValid(): Boolean {
        // A missing field, empty text or whitespace-only text is invalid.
        return bodyEditText?.text.isNullOrBlank().not()
    }

    override fun model(): TpgComment? {
        if (isValid().not()) {
            return null
        }

        val currentUser = OMUniverse.shared().currentUser
        // Only the user's first profile reference is used, and it is re-read as a TpgProfile by
        // id. With no user or no profile, model() returns null even for valid text.
        val profileReference = currentUser?.user?.profiles?.firstOrNull()
        val profile = profileReference?.let {
            OMReference<TpgProfile>(it.id, TpgProfile::class.java).actualObject
        }

        return profile?.let {
            TpgComment(
                    bodyEditText?.text?.toString() ?: "",
                    quotationRequest,
                    it,
                    inReplyTo
            )
        }
    }

    /**
     * Errors are ignored, so invalid input only shows up as a null model().
     */
    override fun displayErrors(errors: Array<FormError<TpgComment>>) { }
}
