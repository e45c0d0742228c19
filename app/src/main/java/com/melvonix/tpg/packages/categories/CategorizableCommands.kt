/*
 * Queues a command that replaces a ConcreteCategorizable's categories. The new list is applied
 * locally only after the command completes without an exception.
 */
package com.melvonix.tpg.packages.categories

import com.melvonix.firmament.command.CommandManager
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.permissions.Permissions
import com.melvonix.firmament.universe.OMUniverse

import org.json.JSONObject

fun ConcreteCategorizable.setCategories(
    categories: MutableList<OMReference<CatCategory>>,
    completion: ((ConcreteCategorizable, JSONObject?, Exception?) -> Unit)? = null
) {
    val targetCategorizable = this
    // On success, this copies the list into the object and touches it in the shared universe
    // before the caller's completion runs. On failure, the object's categories stay unchanged.
    val registeredCompletion: (ConcreteCategorizable, JSONObject?, Exception?) -> Unit = { categorizable, json, exception ->
        if (exception == null) {
            targetCategorizable.categories = categories.toMutableList()
            OMUniverse.shared().touch(targetCategorizable)
        }
        completion?.invoke(targetCategorizable, json, exception)
    }

    // If building the command throws Permissions.ExecuteException, nothing is queued, and the
    // caller's completion receives the exception with null JSON.
    try {
        val command = CategorizableSetCategoriesCommand(this, categories, registeredCompletion)
        CommandManager.shared.addToQueue(command)
    } catch (exception: Permissions.ExecuteException) {
        completion?.invoke(targetCategorizable, null, exception)
    }
}
