/*
 * Shows one item photo and an optional quick-deal marker inside a frame whose child layout comes
 * from the Firmament_viewLayout attribute. The constructor inflates that layout and looks up both
 * image views by id name. The configure overloads then fill them from a photo or from a reference
 * to one, and resetView clears them before the view is reused.
 */
package com.melvonix.tpg.common.android.view.tpgitemphoto

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.setPhotoFile
import com.melvonix.tpg.domain.logistics.TpgItemPhoto
import com.melvonix.tpg.domain.logistics.TpgQuotationRequest

open class TpgItemPhotoView : FrameLayout, TpgItemPhotoViewProtocol {

    private var photoImageView: ImageView? = null
    private var quickDealIndicator: ImageView? = null

    constructor(
        context: Context,
        attrs: AttributeSet
    ) : super(context, attrs) {
        context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0).apply {
            try {
                val layoutResId = getResourceId(R.styleable.Firmament_viewLayout, 0)
                // A zero id means the attribute is absent, so nothing is inflated and the lookups
                // below find no views; every later use is null-safe for that reason.
                if (layoutResId != 0) inflate(context, layoutResId, this@TpgItemPhotoView)
            } finally {
                recycle()
            }
        }

        photoImageView = findViewById(context.resources.getIdentifier("photoImageView", "id", context.packageName))
        quickDealIndicator = findViewById(context.resources.getIdentifier("quickDealIndicator", "id", context.packageName))
    }

    override fun configure(item: TpgItemPhoto) {
        val uri = item.uri
        if (uri != null && photoImageView != null) {
            photoImageView!!.setImageURI(uri)
        } else {
            // Reached when the photo has no URI, so the image is loaded from a reference built
            // around the item instead.
            photoImageView?.setPhotoFile(context, OMReference(item), null, true)
        }
    }

    fun configure(itemId: OMReference<TpgItemPhoto>, showQuickDealIndicator: Boolean) {
        val item = itemId.actualObject
        if (item != null) {
            configure(item, showQuickDealIndicator)

        } else {
            // The reference has no resolved object, so only the image is set from it and the
            // quick-deal marker keeps its previous state.
            photoImageView?.setPhotoFile(context, itemId)
        }
    }

    fun configure(photo: TpgItemPhoto, showQuickDealIndicator: Boolean) {
        configure(photo)

        // When false, the marker's visibility is not touched, so a recycled view keeps its old
        // state unless resetView ran first.
        if (showQuickDealIndicator) {
            photo.item?.actualObject?.quotationRequest?.actualObject?.let { quotationRequest ->
                this.quickDealIndicator?.visibility =
                    if (quotationRequest.requestType == TpgQuotationRequest.RequestType.QUICK_DEAL) VISIBLE
                    else GONE
            } ?: run {
                quickDealIndicator?.visibility = GONE
            }
        }

    }

    fun resetView() {
        photoImageView?.setImageDrawable(null)
        quickDealIndicator?.visibility = GONE
    }
}
