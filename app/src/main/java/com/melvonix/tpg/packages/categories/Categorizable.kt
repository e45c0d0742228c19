/*
 * A contract for object-model objects that hold category references, a stored category count and a
 * list of category strings.
 */
package com.melvonix.tpg.packages.categories

import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference

interface Categorizable : OMObjectProtocol {

    var categories: MutableList<OMReference<CatCategory>>

    var categoryCount: Int

    var categorySet: MutableList<String>
}
