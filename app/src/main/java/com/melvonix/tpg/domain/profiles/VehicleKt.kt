/*
 * Reports road tax as expired only when its expiry day precedes today.
 */
@file:JvmName("VehicleKt")

package com.melvonix.tpg.domain.profiles

import com.melvonix.firmament.domain.startOfDay

import java.util.Date

val Vehicle.isRoadTaxExpired: Boolean
    get() = roadTaxExpireAt?.let {
        it.startOfDay() < Date().startOfDay()
    } ?: false
