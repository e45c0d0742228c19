/*
 * Wraps a Volley error as a distinct OMApiError subtype.
 */
package com.melvonix.firmament.apiclient

import com.android.volley.VolleyError

class UnderMaintenanceError(volleyError: VolleyError) : OMApiError(volleyError) {

}
