/*
 * Binds ViewProtocol to SrrRating; SrrRatingView implements it.
 */
package com.melvonix.tpg.common.android.view.srrrating

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.tpg.packages.ratings.SrrRating

interface SrrRatingViewProtocol : ViewProtocol<SrrRating> {
}
