/*
 * Exception for data that cannot be deserialized; the message is optional.
 */
package com.melvonix.firmament.universe

class DeserializationException(message: String? = null) : Exception(message)
