package com.melvonix.firmament.statemachine

/** Describes all possible state machine state transitions. Marker for concrete transition interfaces. */
interface FSMTransitions
