package com.melvonix.firmament.authentication

import com.melvonix.firmament.identity.OMGroup
import com.melvonix.firmament.identity.Session
import com.melvonix.firmament.identity.User
import com.melvonix.firmament.objectmodel.OMReference

/**
 * Extends OMObjectProtocol's sibling role for the signed-in user; OMCurrentUserDecorator treats a
 * renewable session plus one verified identity as authenticated.
 */
interface OMCurrentUserProtocol {

    /// The current user object(User object of the Firmament backend)
    var user: User

    /// The current session object(Session object of the Firmament backend)
    var session: Session

    /// Is the current user signed in (they're not an Anonymous user).
    ///
    /// An authenticated user **MUST** be verified and have a valid session
    val isAuthenticated: Boolean


    /// The groups the currently authenticated user belong to, if any
    val groups: Array<OMReference<OMGroup>>

}
