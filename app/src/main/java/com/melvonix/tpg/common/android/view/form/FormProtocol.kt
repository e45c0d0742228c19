/*
 * A contract for form views to load a model, read it back, validate it, and show errors.
 */
package com.melvonix.tpg.common.android.view.form

interface FormProtocol<Model> {
    /**
     * Pairs the previous and the new value of a model.
     */
    data class Change<Model>(
        val from: Model,
        val to: Model
    )

    fun configure(model: Model?)

    fun model(): Model?

    fun isValid(): Boolean

    fun displayErrors(errors: Array<FormError<Model>>)
}
