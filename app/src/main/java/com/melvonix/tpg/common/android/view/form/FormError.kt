/*
 * Pairs a model property with the exception that explains why it is invalid.
 */
package com.melvonix.tpg.common.android.view.form

import kotlin.reflect.KProperty1

data class FormError<Model>(
    val property: KProperty1<Model, *>,
    val error: Exception
)
