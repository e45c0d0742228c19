/*
 * Declares an optional integer sequence exposed by an object-model object.
 */
package com.melvonix.tpg.packages

import com.melvonix.firmament.objectmodel.OMObjectProtocol

interface Sequenceable : OMObjectProtocol {

    var sequence: Int?
}
