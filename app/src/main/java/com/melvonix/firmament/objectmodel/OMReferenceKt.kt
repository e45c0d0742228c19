/*
 * Builds a LoadError from a reference's id and objectType.
 */
@file:JvmName("OMReferenceKt")

package com.melvonix.firmament.objectmodel

val OMReference<*>.loadError: OMReference.ReferenceError
    get() = OMReference.ReferenceError.LoadError(id, objectType)
