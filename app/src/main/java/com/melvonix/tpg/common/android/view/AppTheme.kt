/*
 * Maps each named app color to its color resource ID, so views pick colors by role instead of by
 * raw R.color references. The enum holds only IDs. An actual color integer comes from resolving
 * the ID against a Context with the colorValue extension.
 */
package com.melvonix.tpg.common.android.view

import androidx.annotation.ColorRes
import com.melvonix.tpg.common.android.R

/**
 * Colors used throughout the app
 *
 * @property resourceId [Int] the Resource ID of the color
 */
class AppTheme {

  /**
   * The ColorRes annotation lets lint flag a non-color resource passed here, which would otherwise
   * fail only at runtime when the color is resolved.
   */
  enum class Color(@ColorRes val resourceId: Int) {
    ACCENT(R.color.colorAccent),
    PRIMARY(R.color.colorPrimary),
    SECONDARY(R.color.colorSecondary),
    TERTIARY(R.color.colorTertiary),
    QUATERNARY(R.color.colorQuaternary),
    QUINARY(R.color.colorQuinary),
    WHITE_1(R.color.colorWhite1),
    WHITE_2(R.color.colorWhite2),
    BLACK_1(R.color.colorBlack1),
    BLACK_2(R.color.colorBlack2),
    BLACK_3(R.color.colorBlack3),
    BLACK_4(R.color.colorBlack4),
    DIVIDER(R.color.colorDivider),
    APP_BACKGROUND(R.color.colorAppBackground),
    ALERT(R.color.colorAlert),
    SUCCESS(R.color.colorSuccess),
    PICKUP(R.color.colorPickup),
    DROPOFF(R.color.colorDropoff),
    ALTERNATIVE(R.color.colorAlternative),
    ALTERNATIVE_2(R.color.colorAlternative2),
  }
}
