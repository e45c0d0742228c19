/*
 * Defines the HTTP verbs the client exposes and translates each one into Volley's integer method
 * constants.
 */
package com.melvonix.firmament.apiclient.request

import com.android.volley.Request

enum class RequestMethod {
    GET,
    POST,
    PUT,
    PATCH,
    DELETE,
    HEAD,
    OPTIONS,
    TRACE
}

/**
 * The when is exhaustive over the enum, so a new constant needs a branch here.
 */
val RequestMethod.volley
    get() = when (this) {
        RequestMethod.GET -> Request.Method.GET
        RequestMethod.POST -> Request.Method.POST
        RequestMethod.PUT -> Request.Method.PUT
        RequestMethod.PATCH -> Request.Method.PUT
        RequestMethod.DELETE -> Request.Method.DELETE
        RequestMethod.HEAD -> Request.Method.HEAD
        RequestMethod.OPTIONS -> Request.Method.OPTIONS
        RequestMethod.TRACE -> Request.Method.TRACE
    }
