/*
 * Callback type taking an optional result, optional JSON object and optional exception.
 */
package com.melvonix.firmament.identity.command

import org.json.JSONObject

typealias CommandCompletion<T> = (T?, JSONObject?, Exception?) -> Unit
