/*
 * Events the universe reports, currently only changes in internet availability.
 */
package com.melvonix.firmament.universe

sealed class OMUniverseEvent {
    data class InternetAvailabilityChanged(val isInternetAvailable : Boolean): OMUniverseEvent()
}
