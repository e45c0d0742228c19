/*
 * Finds the first loaded factory whose type name matches a class and that the given user, by
 * default the current user, may execute.
 */
package com.melvonix.firmament.crud

import com.melvonix.firmament.identity.User
import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.permissions.permissions
import com.melvonix.firmament.universe.OMUniverse

internal fun <T: OMObject> OMObject.Companion.executableFactory(objectType: Class<T>, user: User? = OMUniverse.shared().currentUser?.user): OMFactory? {
    for (factory in OMUniverse.shared().factories) {
        // Turns a snake_case factoryType into PascalCase to compare with the class's simple name:
        // "user_profile" becomes "UserProfile".
        val factoryName = factory.factoryType.split("_").map { it.capitalize() }.joinToString("")
        if (factoryName == objectType.simpleName && factory.permissions(user = user).canExecute) {
            return factory
        }
    }
    return null
}
