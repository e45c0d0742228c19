/*
 * Marks the view contract for displaying a single TpgBooking.
 */
package com.melvonix.tpg.common.android.view.tpgbooking

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.tpg.domain.logistics.TpgBooking

interface TpgBookingViewProtocol : ViewProtocol<TpgBooking>
