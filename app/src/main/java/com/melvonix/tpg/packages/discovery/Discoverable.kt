/*
 * Declares an object-model type that holds discovery list sections as references, along with a
 * count of them.
 */
package com.melvonix.tpg.packages.discovery

import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference

interface Discoverable: OMObjectProtocol {
    var listSectionCount : Int
    var listSections : List<OMReference<DcvListSection>>
}
