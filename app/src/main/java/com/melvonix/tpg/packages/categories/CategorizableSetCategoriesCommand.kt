/*
 * Builds a "set_categories" command aimed at a ConcreteCategorizable. It keeps only the UUIDs of
 * the given category references and adds them under "categories" to the base command JSON.
 */
package com.melvonix.tpg.packages.categories

import com.melvonix.firmament.command.OMCommand
import com.melvonix.firmament.objectmodel.OMReference
import org.json.JSONObject
import java.util.UUID

class CategorizableSetCategoriesCommand(
    receiver: ConcreteCategorizable,
    categories: List<OMReference<CatCategory>>,
    completion: ((ConcreteCategorizable, JSONObject?, Exception?) -> Unit)? = null
) : OMCommand<ConcreteCategorizable>(receiver, completion) {

    override val commandName: String
        get() = "set_categories"

    /**
     * The ids are captured once here, and the constructor parameter itself is not stored.
     */
    private val categories: List<UUID> = categories.map { it.id }

    override fun toJson(): JSONObject {
        return super.toJson()
            .put("categories", categories)
    }
}
