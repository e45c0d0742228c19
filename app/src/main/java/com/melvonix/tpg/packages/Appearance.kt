/*
 * Describes how an object-model object looks: optional foreground and background colors, and
 * references to a background image and an icon.
 */
package com.melvonix.tpg.packages

import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.tpg.packages.genimage.GenImage

interface Appearance : OMObjectProtocol {

    var foregroundColor: Int?

    var backgroundColor: Int?

    var backgroundPhoto: OMReference<GenImage>?

    var icon: OMReference<GenImage>?
}
