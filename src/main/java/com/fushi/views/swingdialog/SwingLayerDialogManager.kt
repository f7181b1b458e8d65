/*
 * Places Swing panels in the main window's modal layer and remembers them, so each can be removed
 * alone or all at once; showDialog does nothing before a main window is set.
 */
package com.fushi.views.swingdialog

import com.fushi.views.FSWindowManager
import javax.swing.JComponent
import javax.swing.JLayeredPane

/** Swing dialogs laid over the main window in its layered pane, above the Compose content. */
object SwingLayerDialogManager {
    private val dialogs = mutableListOf<JComponent>()

    /** Centres [dialog] over the main window, at its preferred size. */
    fun showDialog(dialog: JComponent) {
        val window = FSWindowManager.mainWindow ?: return
        val size = dialog.preferredSize
        val windowSize = FSWindowManager.windowSize
        // E.g. a 1280x720 window and a 400x120 panel give bounds (440, 300, 400, 120).
        dialog.setBounds(
            (windowSize.width.value.toInt() - size.width) / 2,
            (windowSize.height.value.toInt() - size.height) / 2,
            size.width,
            size.height
        )
        window.layeredPane.add(dialog, JLayeredPane.MODAL_LAYER, 0)
        dialogs.add(dialog)
        window.layeredPane.repaint()
    }

    fun removeDialog(dialog: JComponent) {
        dialogs.remove(dialog)
        val parent = dialog.parent ?: return
        parent.remove(dialog)
        parent.repaint()
    }

    fun clearAllDialogs() {
        // Loops over a copy, since removeDialog removes from dialogs.
        dialogs.toList().forEach(::removeDialog)
    }
}
