/*
 * Presents a User and Session as the current user, deriving authentication and groups from them on
 * every read.
 */
package com.melvonix.firmament.authentication

import com.melvonix.firmament.identity.OMGroup
import com.melvonix.firmament.identity.Session
import com.melvonix.firmament.identity.User
import com.melvonix.firmament.objectmodel.OMReference

class OMCurrentUserDecorator(
    override var user: User,
    override var session: Session
) : OMCurrentUserProtocol {

    /// :nodoc:
    override val isAuthenticated: Boolean
        get() {
            val isSessionValid = session.isRenewable
            var hasVerifiedIdentity = false
            user.identities?.let {
                // Stops at the first identity whose resolved object has verifiedAt set; a null
                // identity list or unresolved references leave this false.
                for (identityReference in it) {
                    if (identityReference.actualObject?.verifiedAt != null) {
                        hasVerifiedIdentity = true
                        break
                    }
                }
            }
            return isSessionValid && hasVerifiedIdentity
        }

    override val groups: Array<OMReference<OMGroup>>
        get() {
            // A null group list yields an empty array.
            return user.groups?.toTypedArray() ?: arrayOf()
        }


}
