package com.melvonix.firmament.statemachine

/** A finite state machine for loading/observing a [Type] list. */
interface ListStateMachineProtocol<Type> :
    ListTransitions<Type>,
    FiniteStateMachine<ListState<Type>>
