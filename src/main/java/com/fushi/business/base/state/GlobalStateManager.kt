/*
 * Holds one process-wide minimized flag as a StateFlow: minimize and normalize write it, and
 * collectors receive each change as the new value.
 */
package com.fushi.business.base.state

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object GlobalStateManager {
    val state = MinimizedState()
}

/** Whether the main window is minimized. */
class MinimizedState {
    private val minimized = MutableStateFlow(false)
    val stateFlow: StateFlow<Boolean> = minimized.asStateFlow()

    fun minimize() {
        minimized.value = true
    }

    fun normalize() {
        minimized.value = false
    }
}
