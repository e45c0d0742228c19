/*
 * Starts OMUniverse once when the application process is created. Release builds use the
 * production environment and every other build type uses staging, both with the same domain
 * delegate.
 */
package com.melvonix.tpg.driver.android

import android.app.Application
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.tpg.domain.TPGTumpangDomainUniverseDelegate

class DriverApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        if (BuildConfig.BUILD_TYPE == "release") {
            OMUniverse.begin(this, "YOUR_PRODUCTION_APP_KEY", OMUniverse.Environment.PRODUCTION, delegate = TPGTumpangDomainUniverseDelegate)
        } else {
            OMUniverse.begin(this, "YOUR_STAGING_APP_KEY", OMUniverse.Environment.STAGING, delegate = TPGTumpangDomainUniverseDelegate)
        }
    }
}
