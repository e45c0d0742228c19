@file:JvmName("AppearanceExtensionsKt")

package com.melvonix.tpg.common.android.view

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.melvonix.tpg.common.android.R
import com.melvonix.tpg.domain.profiles.TpgProfile

/**
 * @return the [DrawableRes] value according to the background resource of the [VerificationType].
 */
@get:DrawableRes
val TpgProfile.VerificationType.backgroundResource
  get() = when (this) {
    // Any other verification type falls back to the pending background, so every value still gets
    // a drawable.
    TpgProfile.VerificationType.Pending -> R.drawable.bg_verification_status_pending
    TpgProfile.VerificationType.Approved -> R.drawable.bg_verification_status_approved
    TpgProfile.VerificationType.Rejected -> R.drawable.bg_verification_status_rejected
    else -> R.drawable.bg_verification_status_pending
  }

/**
 * @return the [ColorRes] value according to the text color of the [VerificationType].
 */
@get:ColorRes
val TpgProfile.VerificationType.textColor
  get() = when (this) {
    // Unlisted types fall back to the pending color, matching the fallback in backgroundResource.
    TpgProfile.VerificationType.Pending -> R.color.colorTertiary
    TpgProfile.VerificationType.Approved -> R.color.colorWhite1
    TpgProfile.VerificationType.Rejected -> R.color.colorAlert
    else -> R.color.colorTertiary
  }
