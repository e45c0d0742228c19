package com.melvonix.tpg.driver.android

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.melvonix.firmament.universe.OMUniverse

/**
 * The app's single activity. Its layout hosts the outer navigation graph in driverContainer, and
 * it hands its saved state to OMUniverse.
 */
class DriverActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        OMUniverse.shared().onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        OMUniverse.shared().onRestoreInstanceState(savedInstanceState)
    }
}
