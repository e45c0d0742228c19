package com.melvonix.firmament.apiclient

import com.android.volley.VolleyError

/**
 * OMApiError subtype that adds no behavior beyond its parent's parsing.
 */
class SessionBlacklistedError(volleyError: VolleyError): OMApiError(volleyError)
