/*
 * Fetches a route between two addresses' coordinates from the Google Directions web service and
 * passes back the route's encoded overview polyline and the first leg's distance through a
 * callback. Callers get one shared instance from `shared`; each `get` builds a GET request and
 * places it on a single lazily created Volley queue. The JSON response is read defensively: a
 * missing route yields an all-null callback, and a network or parse failure yields only the error.
 */
package com.melvonix.tpg.domain.directions

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.melvonix.firmament.json.optStringOrNull
import com.melvonix.tpg.domain.logistics.Address
import org.json.JSONArray

class GoogleDirectionsAPI private constructor(context: Context) {

    companion object {

        @Volatile
        private var SHARED: GoogleDirectionsAPI? = null

        private var KEY = "YOUR_GOOGLE_MAPS_API_KEY"

        fun shared (context: Context) : GoogleDirectionsAPI {
            // Double-checked locking: the unlocked read is the fast path, `@Volatile` makes a
            // published instance visible to other threads, and the second check inside the lock
            // stops two racing threads from each building one. The context passed on any later
            // call is ignored.
            return SHARED ?: synchronized(this) {
                SHARED ?: GoogleDirectionsAPI(context).also {
                    SHARED = it
                }
            }
        }
    }

    /**
     * The queue is built on the first request, from the application context rather than the
     * context given to `shared`.
     */
    private val requestQueue: RequestQueue by lazy {
        Volley.newRequestQueue(context.applicationContext)
    }

    /**
     * The completion receives the polyline, the distance and the error.
     */
    fun get (fromAddress: Address, toAddress: Address, completion: ((String?, Int?, Exception?) -> Unit)?) {
        val request = JsonObjectRequest(
            Request.Method.GET,
            // The setting tpg.directions.url points the service at this machine.
            (System.getProperty("tpg.directions.url") ?: "https://maps.googleapis.com/maps/api/directions/json") + "?" +
                "origin=${fromAddress.geolocation?.latitude},${fromAddress.geolocation?.longitude}&" +
                "destination=${toAddress.geolocation?.latitude},${toAddress.geolocation?.longitude}&" +
                "key=$KEY"
            ,
            null,
            Response.Listener { response ->
                val routes = response?.optJSONArray("routes") ?: JSONArray()
                // Only the first route is used; `optJSONObject(0)` returns null for an empty or
                // missing `routes` array.
                val route = routes.optJSONObject(0)

                if (route == null) {

                    // With no route, all three values are null, so the caller cannot tell this
                    // apart from a successful empty answer except by the missing polyline.
                    completion?.invoke(null, null, null)

                } else {

                    val legs = route.optJSONArray("legs")
                    val leg = legs?.let { legs.optJSONObject(0) }
                    // The distance comes from the first leg only, which is the whole route when no
                    // waypoints are sent. `optInt` gives 0 if a `distance` object exists without a
                    // `value`.
                    val distance = leg?.optJSONObject("distance")?.optInt("value")
                    val polylineString = route.optJSONObject("overview_polyline")?.let {
                        it.optStringOrNull("points")
                    }

                    completion?.invoke(polylineString, distance, null)
                }
            },
            Response.ErrorListener { error ->
                completion?.invoke(null, null, error)
            }
        )

        addToRequestQueue(request)
    }

    private fun <T> addToRequestQueue (request: Request<T>) {
        requestQueue.add(request)
    }
}
