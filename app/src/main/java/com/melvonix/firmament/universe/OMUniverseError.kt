/*
 * Groups the universe's lookup and authentication failures as nested Exception subclasses; they
 * extend Exception directly, not OMUniverseError.
 */
package com.melvonix.firmament.universe

sealed class OMUniverseError {
    class ObjectNotFound(message: String) : Exception(message)
    class AuthUnverifiedIdentity(message: String) : Exception(message)
    class AuthInvalidIdentifierOrChallenge(message: String) : Exception(message)
    class AuthIdentifierTaken(message: String) : Exception(message)
    class AuthAccountSuspended(message: String) : Exception(message)
    class AuthMissingSessionResponse(message: String) : Exception(message)
}
