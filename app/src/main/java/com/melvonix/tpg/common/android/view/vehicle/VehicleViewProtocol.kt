/*
 * Declares the configure contract that VehicleView fulfils for a Vehicle.
 */
package com.melvonix.tpg.common.android.view.vehicle

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.tpg.domain.profiles.Vehicle

interface VehicleViewProtocol : ViewProtocol<Vehicle>
