package com.melvonix.firmament.statemachine

import java.lang.ref.WeakReference

/** Holder for an [FSMStateRenderer] for a given [RenderState]; [render] calls are forwarded through a weak reference. */
data class AnyStateRenderer<RenderState : FSMState>(
    val renderer: FSMStateRenderer<RenderState>,
) : FSMStateRenderer<RenderState> {

    private val weakRenderer = WeakReference(renderer)

    /**
     * Once the referenced renderer has been collected, the state is dropped without error.
     */
    override fun render(state: RenderState) {
        weakRenderer.get()?.render(state)
    }
}
