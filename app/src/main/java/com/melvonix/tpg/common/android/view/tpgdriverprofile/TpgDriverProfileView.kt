/*
 * A FrameLayout that inflates the layout named by its Firmament viewLayout attribute, finds its
 * text views by resource name and fills them from a TpgDriverProfile in configure. The lookups run
 * once in init. Any view that the inflated layout lacks stays null, and configure skips it through
 * safe calls. licenseExpireAtTextView is public so that a view holder can overwrite its text and
 * color after configure has run.
 */
package com.melvonix.tpg.common.android.view.tpgdriverprofile

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.melvonix.firmament.identity.Identity
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.common.android.view.AppTheme
import com.melvonix.tpg.common.android.view.appColor
import com.melvonix.tpg.common.android.view.backgroundResource
import com.melvonix.tpg.common.android.view.textColor
import com.melvonix.tpg.domain.digitsOnly
import com.melvonix.tpg.domain.formatted
import com.melvonix.tpg.domain.profiles.TpgDriverProfile
import com.melvonix.tpg.domain.profiles.isLicenseExpired

open class TpgDriverProfileView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs),
    TpgDriverProfileViewProtocol {

private var nameTextView: TextView? = null

private var identityCardTextView: TextView? = null

var licenseExpireAtTextView: TextView? = null

private var verificationStatusTextView: TextView? = null

private var modifiedAtTextView: TextView? = null

private var createdAtTextView: TextView? = null

private var userTextView: TextView? = null

private var dispatchOrderCountTextView: TextView? = null

private var companyTextView: TextView? = null

private var phoneNumberTextView: TextView? = null

private var emailTextView: TextView? = null

init {
    val resources = context.resources
    val packageName = context.packageName

    // The TypedArray must be recycled, and the finally block does this even if inflation throws.
    context.theme.obtainStyledAttributes(attrs, R.styleable.Firmament, 0, 0).apply {
        try {
            val layoutId = getResourceId(R.styleable.Firmament_viewLayout, 0)
            // A resource id of 0 means the attribute is unset, so nothing is inflated and every
            // later lookup finds no view.
            if (layoutId != 0) {
                inflate(context, layoutId, this@TpgDriverProfileView)
            }
        } finally {
            recycle()
        }
    }

    // Ids are resolved by name at runtime rather than through R.id constants. getIdentifier
    // returns 0 for a name with no id resource, and that field then stays null without any error.
    nameTextView = findViewById(resources.getIdentifier("nameTextView", "id", packageName))

    identityCardTextView = findViewById(resources.getIdentifier("identityCardTextView", "id", packageName))

    licenseExpireAtTextView = findViewById(resources.getIdentifier("licenseExpireAtTextView", "id", packageName))

    verificationStatusTextView = findViewById(resources.getIdentifier("verificationStatusTextView", "id", packageName))

    modifiedAtTextView = findViewById(resources.getIdentifier("modifiedAtTextView", "id", packageName))

    createdAtTextView = findViewById(resources.getIdentifier("createdAtTextView", "id", packageName))

    userTextView = findViewById(resources.getIdentifier("userTextView", "id", packageName))

    // This field is looked up under the name "dispatchOrderTextView", so the layout must use that
    // id for the count to appear.
    dispatchOrderCountTextView = findViewById(resources.getIdentifier("dispatchOrderTextView", "id", packageName))

    companyTextView = findViewById(resources.getIdentifier("companyTextView", "id", packageName))

    phoneNumberTextView = findViewById(resources.getIdentifier("phoneNumberTextView", "id", packageName))

    emailTextView = findViewById(resources.getIdentifier("emailTextView", "id", packageName))
}

override fun configure(item: TpgDriverProfile) {
    nameTextView?.text = item.name

    identityCardTextView?.text = item.identityCard

    // A null modifiedAt sets null text, which clears the field instead of leaving an earlier
    // value.
    modifiedAtTextView?.text = item.modifiedAt?.formatted()

    createdAtTextView?.text = item.createdAt.formatted()

    userTextView?.text = item.user.toString()

    dispatchOrderCountTextView?.text = item.dispatchOrderCount.toString()

    // Shows "-" when the company reference is unresolved or its name is null.
    companyTextView?.text = item.company.actualObject?.name ?: "-"

    licenseExpireAtTextView?.text = item.licenseExpireAt.formatted()

    licenseExpireAtTextView?.setTextColor(
        if (item.isLicenseExpired) appColor(AppTheme.Color.ALERT)
        else appColor(AppTheme.Color.PRIMARY)
    )

    // Cleared first because the view can be configured again for another profile. Without this, a
    // profile with no phone identity would keep the previous number.
    phoneNumberTextView?.text = null
    // Takes the first resolved identity whose type is PHONE. Unresolved references never match.
    item.user.actualObject?.identities?.find { reference ->
        reference.actualObject?.identityType == Identity.IdentityType.PHONE
    }?.actualObject?.let { identity ->
        phoneNumberTextView?.text = "+${identity.identifier.digitsOnly}"
    }

    // Null, empty or whitespace-only emails all display as "-".
    emailTextView?.text = item.email?.takeIf { it.isNotBlank() } ?: "-"

    verificationStatusTextView?.let {
        it.text = item.verificationStatus?.value
        // The text is always set, but the background and text color change only when a status is
        // present.
        item.verificationStatus?.let { status ->
            it.setBackgroundResource(status.backgroundResource)
            it.setTextColor(ContextCompat.getColor(context, status.textColor))
        }
    }
}
}
