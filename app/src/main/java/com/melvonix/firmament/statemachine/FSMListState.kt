package com.melvonix.firmament.statemachine

/** State of a finite state machine that presents a list. */
interface FSMListState : FSMState
