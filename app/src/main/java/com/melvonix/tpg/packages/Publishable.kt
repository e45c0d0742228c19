/*
 * Declares optional publish and unpublish times exposed by an object-model object.
 */
package com.melvonix.tpg.packages

import com.melvonix.firmament.objectmodel.OMObjectProtocol

import java.util.Date

interface Publishable : OMObjectProtocol {

    var publishAt: Date?
    var unpublishAt: Date?
}
