/*
 * Wraps a rateable's id in a reference typed as ConcreteRateable.
 */
package com.melvonix.tpg.packages.ratings

import com.melvonix.firmament.objectmodel.OMReference

fun Rateable.subjectReference() = OMReference(id, ConcreteRateable::class.java)
