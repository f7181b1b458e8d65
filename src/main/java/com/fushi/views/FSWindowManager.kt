/*
 * Keeps the main Compose window and its last size and position in one process-wide object: the
 * program sets them, and SwingLayerDialogManager reads them to centre dialogs. windowExist and the
 * minimized flag are Compose states, so composables reading them recompose when they change.
 */
package com.fushi.views

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition

/** The main window and its geometry, kept for the layer dialogs laid over it. */
object FSWindowManager {
    val windowExist = mutableStateOf(true)
    private val minimized = mutableStateOf(false)
    var mainWindow: ComposeWindow? = null
        private set
    var windowSize = DpSize.Unspecified
        private set
    var windowPosition: WindowPosition = WindowPosition.PlatformDefault
        private set

    fun isMinimized(): MutableState<Boolean> = minimized

    fun setGlobalWindowSize(size: DpSize) {
        windowSize = size
    }

    fun setGlobalWindowPosition(position: WindowPosition) {
        windowPosition = position
    }

    fun setWindow(window: ComposeWindow) {
        mainWindow = window
    }
}
