package com.melvonix.firmament.statemachine

/** A finite state machine that can be rendered by an [FSMStateRenderer]. */
interface RenderableFiniteStateMachine<
        RenderState : FSMState,
        StateRenderer : AnyStateRenderer<RenderState>,
        > : FiniteStateMachine<RenderState> {

    /**
     * Held through AnyStateRenderer, which forwards render calls via a weak reference.
     */
    var renderer: StateRenderer
}
