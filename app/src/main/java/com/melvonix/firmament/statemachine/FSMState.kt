package com.melvonix.firmament.statemachine

/** State in a finite state machine. */
interface FSMState
