/*
 * Shows one TpgItem inside a frame whose layout is chosen by the Firmament viewLayout attribute.
 * The constructor inflates that layout, finds each child by its resource name and sets up a
 * horizontal photo list. configure then fills every child from the item, switching between vehicle
 * and dimension sections and showing or hiding the quick-deal badge and quotation block. Each
 * field may be null when the layout has no child of that name, so every update uses a safe call
 * and skips missing children. resetView puts texts back to "-" and hides both detail containers.
 */
package com.melvonix.tpg.common.android.view.tpgitem

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.utils.convertDpToPixels
import com.melvonix.tpg.common.android.view.HorizontalLinearLayoutSpacer
import com.melvonix.tpg.common.android.view.tpgitemphoto.forTpgItemPhotoList
import com.melvonix.tpg.common.android.view.tpgitemphoto.TpgItemPhotoView
import com.melvonix.tpg.common.android.view.tpgquotationrequest.TpgQuotationRequestView
import com.melvonix.tpg.domain.formatted
import com.melvonix.tpg.domain.logistics.TpgItem
import com.melvonix.tpg.domain.logistics.dimensions
import com.melvonix.tpg.domain.logistics.formattedCategory
import com.melvonix.tpg.domain.logistics.formattedManpower
import com.melvonix.tpg.domain.logistics.isDimensionsAvailable
import com.melvonix.tpg.domain.logistics.TpgItemPhoto
import com.melvonix.tpg.domain.logistics.TpgQuotationRequest
import java.util.Locale

open class TpgItemView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), TpgItemViewProtocol {

    private var itemTypeTextView: TextView? = null
    private var titleTextView: TextView? = null

    private var createdAtTextView: TextView? = null

    private var quickDealIndicator: ImageView? = null
    private var categoryTextView: TextView? = null

    private var vehicleInfoContainer: ViewGroup? = null
    private var vehicleEngineCcTextView: TextView? = null
    private var vehicleMakeTextView: TextView? = null
    private var vehicleModelTextView: TextView? = null

    private var manpowerTextView: TextView? = null
    private var additionalNotesTextView: TextView? = null

    private var dimensionsContainer: ViewGroup? = null
    private var itemDimensionsTitleTextView: TextView? = null
    private var itemDimensionsTextView: TextView? = null
    private var weightInKgTextView: TextView? = null

    private var quotationRequestView: TpgQuotationRequestView? = null

    private var itemPhotoView: TpgItemPhotoView? = null

    private var photosRecyclerView: RecyclerView? = null
    /**
     * The adapter starts empty and is refilled on each configure. Its select lambda reads
     * itemPhotoSelectAction when a photo is tapped, not when the adapter is built, so a callback
     * assigned later still takes effect.
     */
    private var photosAdapter: ArrayAdapter<TpgItemPhoto> = ArrayAdapter.forTpgItemPhotoList(arrayOf()) { itemPhoto -> itemPhotoSelectAction?.invoke(itemPhoto) }

    var itemPhotoSelectAction: ((TpgItemPhoto) -> Unit)? = null

    init {
        // The TypedArray is recycled in finally, so it is released even if reading the attribute
        // throws.
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0)
        try {
            val layoutResourceId: Int = attributes.getResourceId(R.styleable.Firmament_viewLayout, 0)
            // A resource id of 0 means viewLayout was not set. In that case nothing is inflated
            // and the lookups below may all leave their fields null.
            if (layoutResourceId != 0) {
                inflate(context, layoutResourceId, this)
            }
        } finally {
            attributes.recycle()
        }

        // Children are found by name through getIdentifier in the app's own package, which returns
        // 0 for an unknown name. Any layout that uses these id names works without compile-time
        // R.id references.
        itemTypeTextView = findViewById(context.resources.getIdentifier("itemTypeTextView", "id", context.packageName))

        titleTextView = findViewById(context.resources.getIdentifier("titleTextView", "id", context.packageName))

        createdAtTextView = findViewById(context.resources.getIdentifier("createdAtTextView", "id", context.packageName))

        quickDealIndicator = findViewById(context.resources.getIdentifier("quickDealIndicator", "id", context.packageName))

        categoryTextView = findViewById(context.resources.getIdentifier("categoryTextView", "id", context.packageName))

        vehicleInfoContainer = findViewById(context.resources.getIdentifier("vehicleInfoContainer", "id", context.packageName))
        vehicleEngineCcTextView = findViewById(context.resources.getIdentifier("vehicleEngineCcTextView", "id", context.packageName))
        vehicleMakeTextView = findViewById(context.resources.getIdentifier("vehicleMakeTextView", "id", context.packageName))
        vehicleModelTextView = findViewById(context.resources.getIdentifier("vehicleModelTextView", "id", context.packageName))

        manpowerTextView = findViewById(context.resources.getIdentifier("manpowerTextView", "id", context.packageName))
        additionalNotesTextView = findViewById(context.resources.getIdentifier("additionalNotesTextView", "id", context.packageName))

        dimensionsContainer = findViewById(context.resources.getIdentifier("dimensionsContainer", "id", context.packageName))
        itemDimensionsTitleTextView = findViewById(context.resources.getIdentifier("itemDimensionsTitleTextView", "id", context.packageName))
        itemDimensionsTextView = findViewById(context.resources.getIdentifier("itemDimensionsTextView", "id", context.packageName))
        weightInKgTextView = findViewById(context.resources.getIdentifier("weightInKgTextView", "id", context.packageName))

        quotationRequestView = findViewById(context.resources.getIdentifier("quotationRequestView", "id", context.packageName))

        itemPhotoView = findViewById(context.resources.getIdentifier("itemPhotoView", "id", context.packageName))

        photosRecyclerView = findViewById(context.resources.getIdentifier("photosRecyclerView", "id", context.packageName))

        // Photos scroll horizontally with 8 dp of spacing between items. The adapter is attached
        // once here, and later configure calls only replace its items.
        photosRecyclerView?.layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false)
        photosRecyclerView?.addItemDecoration(HorizontalLinearLayoutSpacer(this.context.convertDpToPixels(8)))
        photosRecyclerView?.adapter = photosAdapter
    }

    override fun configure(item: TpgItem) {
        itemTypeTextView?.text = item.itemType?.title

        titleTextView?.text = item.title ?: "-"

        createdAtTextView?.text = item.createdAt.formatted()

        // The badge appears only when the request type is QUICK_DEAL. A missing request or missing
        // actualObject hides it.
        if (item.quotationRequest?.actualObject?.requestType == TpgQuotationRequest.RequestType.QUICK_DEAL) {
            quickDealIndicator?.visibility = VISIBLE
        } else {
            quickDealIndicator?.visibility = GONE
        }

        categoryTextView?.text = item.quotationRequest?.actualObject?.formattedCategory ?: "-"

        // The heading carries the preferred unit in upper case, for example "cm" becomes
        // "Measurements (CM)". It is plain "Measurements" when no dimensions are available.
        itemDimensionsTitleTextView?.text = if (item.isDimensionsAvailable()) {
            "Measurements (${item.preferredLwhUnit?.uppercase(Locale.getDefault())})"
        } else {
            "Measurements"
        }
        itemDimensionsTextView?.text = if (item.isDimensionsAvailable()) {
            item.dimensions()
        } else {
            "-"
        }
        // A null weight counts as 0, so only positive weights are shown. They use one decimal in
        // the default locale, for example 12.34 becomes "12.3".
        weightInKgTextView?.text = if ((item.weightInKg ?: 0.0) > 0) {
            "%.1f".format(item.weightInKg)
        } else {
            "-"
        }

        manpowerTextView?.text = item.formattedManpower

        // Vehicles show make, model and engine capacity instead of dimensions. For other items the
        // vehicle texts are left unchanged and only hidden.
        if (item.itemType == TpgItem.ItemType.VEHICLE) {
            dimensionsContainer?.visibility = GONE
            vehicleInfoContainer?.visibility = VISIBLE
            vehicleMakeTextView?.text = item.vehicleMake ?: "-"
            vehicleModelTextView?.text = item.vehicleModel ?: "-"
            vehicleEngineCcTextView?.text = item.vehicleEngineCc ?: "-"
        } else {
            dimensionsContainer?.visibility = VISIBLE
            vehicleInfoContainer?.visibility = GONE
        }

        // Photos are unwrapped from actualObject with nulls dropped, then sorted oldest first. A
        // null list gives an empty array, which clears the previous item's photos.
        val photos = item.photos
            ?.mapNotNull { it.actualObject }
            ?.sortedBy { it.createdAt }
            ?.toTypedArray() ?: emptyArray()
        photosAdapter.setItems(photos)

        additionalNotesTextView?.text = if (item.additionalNotes.isNullOrBlank()) "-" else item.additionalNotes

        // The run branch is taken only when there is no request or no actualObject, because let
        // here always yields Unit.
        item.quotationRequest?.actualObject?.let {
            quotationRequestView?.configure(it)
            quotationRequestView?.visibility = VISIBLE
        } ?: run {
            quotationRequestView?.visibility = GONE
        }

        // The photo view is reset first, so an item without photos does not keep the previous
        // item's image. It then gets the earliest photo, using the same ordering as the list.
        itemPhotoView?.resetView()
        item.photos
            ?.mapNotNull { it.actualObject }
            ?.sortedBy { it.createdAt }
            ?.firstOrNull()
            ?.let { itemPhotoView?.configure(it, true) }
    }

    /**
     * Sets the callback after filling the view. The adapter reads it at tap time, so taps after
     * this call use the new action.
     */
    fun configure(item: TpgItem, itemPhotoSelectAction: (TpgItemPhoto) -> Unit) {
        this.configure(item)
        this.itemPhotoSelectAction = itemPhotoSelectAction
    }

    /**
     * Leaves the quick-deal badge, category, photo list and quotation view as they were.
     */
    fun resetView() {
        itemTypeTextView?.text = "-"

        titleTextView?.text = "-"

        itemDimensionsTextView?.text = "-"
        weightInKgTextView?.text = "-"

        createdAtTextView?.text = "-"

        manpowerTextView?.text = "-"

        vehicleEngineCcTextView?.text = "-"
        vehicleMakeTextView?.text = "-"
        vehicleModelTextView?.text = "-"

        additionalNotesTextView?.text = "-"

        itemDimensionsTitleTextView?.text = "-"
        dimensionsContainer?.visibility = GONE

        vehicleInfoContainer?.visibility = GONE

        itemPhotoView?.resetView()
    }
}
