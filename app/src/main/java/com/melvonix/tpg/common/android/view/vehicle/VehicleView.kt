/*
 * Shows one Vehicle's fields in text views that live inside a layout this frame inflates into
 * itself when it is built. The init block reads the layout resource from the Firmament styleable
 * attributes and inflates it. It then finds each text view by looking up its id by name in the app
 * package, so any view the layout lacks stays null. configure copies the vehicle's values into
 * whichever views were found and colours the road-tax expiry and the verification status; it can
 * be called again to show a different vehicle in the same view.
 */
package com.melvonix.tpg.common.android.view.vehicle

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.AppTheme
import com.melvonix.tpg.common.android.view.appColor
import com.melvonix.tpg.common.android.view.backgroundResource
import com.melvonix.tpg.common.android.view.textColor
import com.melvonix.tpg.domain.formatted
import com.melvonix.tpg.domain.profiles.Vehicle
import com.melvonix.tpg.domain.profiles.isRoadTaxExpired

open class VehicleView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet
) : FrameLayout(context, attrs), VehicleViewProtocol {

    private var roadTaxNumberTextView: TextView? = null
    private var vehicleNumberTextView: TextView? = null
    private var insuranceNumberTextView: TextView? = null
    /**
     * Public, unlike the other views, so a containing view holder can replace its text and colour
     * after configure has run.
     */
    var roadTaxExpireAtTextView: TextView? = null
    private var titleTextView: TextView? = null
    private var groupUuidTextView: TextView? = null
    private var modifiedAtTextView: TextView? = null
    private var createdAtTextView: TextView? = null
    private var companyTextView: TextView? = null
    private var dispatchOrderCountTextView: TextView? = null
    private var verificationStatusTextView: TextView? = null

    init {
        context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0).apply {
            try {
                // getResourceId returns 0 when the attribute is absent, and takeIf turns that into
                // null, so nothing is inflated and the lookups below find no views.
                val layout: Int? = getResourceId(R.styleable.Firmament_viewLayout, 0).takeIf { it != 0 }
                layout?.let { inflate(context, it, this@VehicleView) }
            } finally {
                // The TypedArray is recycled even if inflation throws, which is why this sits in
                // the finally block.
                recycle()
            }
        }

        // getIdentifier resolves the id by name at runtime and returns 0 for a name not in the
        // package, leaving the field null when the layout has no such view.
        roadTaxNumberTextView = findViewById(context.resources.getIdentifier("roadTaxNumberTextView", "id", context.packageName))
        vehicleNumberTextView = findViewById(context.resources.getIdentifier("vehicleNumberTextView", "id", context.packageName))
        insuranceNumberTextView = findViewById(context.resources.getIdentifier("insuranceNumberTextView", "id", context.packageName))
        roadTaxExpireAtTextView = findViewById(context.resources.getIdentifier("roadTaxExpireAtTextView", "id", context.packageName))
        titleTextView = findViewById(context.resources.getIdentifier("titleTextView", "id", context.packageName))
        groupUuidTextView = findViewById(context.resources.getIdentifier("groupUuidTextView", "id", context.packageName))
        modifiedAtTextView = findViewById(context.resources.getIdentifier("modifiedAtTextView", "id", context.packageName))
        createdAtTextView = findViewById(context.resources.getIdentifier("createdAtTextView", "id", context.packageName))
        dispatchOrderCountTextView = findViewById(context.resources.getIdentifier("dispatchOrderTextView", "id", context.packageName))
        companyTextView = findViewById(context.resources.getIdentifier("companyTextView", "id", context.packageName))
        verificationStatusTextView = findViewById(context.resources.getIdentifier("verificationStatusTextView", "id", context.packageName))
    }

    override fun configure(item: Vehicle) {
        this.roadTaxNumberTextView?.text = item.roadTaxNumber
        this.vehicleNumberTextView?.text = item.vehicleNumber
        this.insuranceNumberTextView?.text = item.insuranceNumber
        this.titleTextView?.text = item.title
        this.groupUuidTextView?.text = item.groupUuid.toString()
        // A null modifiedAt or roadTaxExpireAt sets null text, so the view shows nothing.
        this.modifiedAtTextView?.text = item.modifiedAt?.formatted()
        this.createdAtTextView?.text = item.createdAt.formatted()
        this.dispatchOrderCountTextView?.text = item.dispatchOrderCount.toString()
        this.companyTextView?.text = item.company.toString()
        this.roadTaxExpireAtTextView?.text = item.roadTaxExpireAt?.formatted()
        // Expired road tax is shown in the theme's alert colour, anything else in the primary
        // colour.
        this.roadTaxExpireAtTextView?.setTextColor(
            if (item.isRoadTaxExpired) appColor(AppTheme.Color.ALERT)
            else appColor(AppTheme.Color.PRIMARY)
        )
        this.verificationStatusTextView?.text = item.verificationStatus?.value

        // Styling is applied only when a status exists; with a null status the text is cleared,
        // but the background and text colour from an earlier configure call remain.
        item.verificationStatus?.let {
            this.verificationStatusTextView?.setBackgroundResource(it.backgroundResource)
            this.verificationStatusTextView?.setTextColor(ContextCompat.getColor(context, it.textColor))
        }
    }
}
