/*
 * OMApiError subtype that adds no behavior beyond its parent's parsing.
 */
package com.melvonix.firmament.apiclient

import com.android.volley.VolleyError

class ApplicationDisabledError(volleyError: VolleyError): OMApiError(volleyError)
