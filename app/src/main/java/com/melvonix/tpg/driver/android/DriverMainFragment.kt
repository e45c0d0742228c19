/*
 * Hosts the driver's main screen and reacts when OMUniverse broadcasts that the session is
 * blacklisted. The fragment listens for that local broadcast from onCreate until onDestroy. When
 * it arrives, the user is logged out and then taken to the auth menu.
 */
package com.melvonix.tpg.driver.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.Navigation
import com.melvonix.firmament.universe.OMUniverse

/**
 * A simple [Fragment] subclass.
 *
 */
class DriverMainFragment : Fragment() {
    /**
     * Created lazily so that the same receiver instance is registered and later unregistered; a
     * different object would not match the registration.
     */
    private val sessionBlacklistedReceiver by lazy { object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Posting to the main looper ensures logout and navigation run on the UI thread.
            Handler(Looper.getMainLooper()).post {
                handleSessionBlacklisted()
            }
        }
    } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering in onCreate keeps the listener active even while this fragment's view is
        // destroyed, for as long as the fragment itself exists.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(sessionBlacklistedReceiver, IntentFilter("com.melvonix.firmament.universe.OMUniverse.actions.sessionBlacklisted"))
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(sessionBlacklistedReceiver)
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_driver_main, container, false)
    }

    // BroadcastReceiver calls this method
    // User needs to be logged out, then navigate back to auth menu
    internal fun handleSessionBlacklisted() {
        OMUniverse.shared().logout {
            // If the fragment has lost its activity by the time logout completes, no navigation
            // happens. Otherwise the controller is looked up through the activity's
            // driverContainer host.
            activity?.let { activity -> Navigation.findNavController(activity, R.id.driverContainer).navigate(DriverMainFragmentDirections.actionDriverMainFragmentToAuthMenuFragment()) }
        }
    }
}
