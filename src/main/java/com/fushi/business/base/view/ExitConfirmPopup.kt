/*
 * Builds a white, gray-bordered Swing panel with a question and two buttons, then hands it to
 * SwingLayerDialogManager, which lays it over the main window.
 */
package com.fushi.business.base.view

import com.fushi.views.swingdialog.SwingLayerDialogManager
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

/** Asks over the main window whether to exit; 确定 runs [onConfirm], both buttons close the dialog. */
fun openExitConfirmPopup(onConfirm: () -> Unit) {
    val dialog = JPanel(BorderLayout())
    val confirm = JButton("确定")
    val cancel = JButton("取消")
    confirm.addActionListener {
        // The dialog is removed before onConfirm runs, so it is gone even if onConfirm throws or
        // ends the program.
        SwingLayerDialogManager.removeDialog(dialog)
        onConfirm()
    }
    cancel.addActionListener { SwingLayerDialogManager.removeDialog(dialog) }
    dialog.background = Color.WHITE
    dialog.border = BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(Color.GRAY),
        BorderFactory.createEmptyBorder(24, 32, 16, 32)
    )
    dialog.add(JLabel("确定要退出智掌柜码上餐厅吗？", SwingConstants.CENTER), BorderLayout.CENTER)
    dialog.add(JPanel(FlowLayout(FlowLayout.CENTER, 16, 8)).apply {
        isOpaque = false
        add(confirm)
        add(cancel)
    }, BorderLayout.SOUTH)
    // showDialog sizes the panel from its preferred size, so every child must be added before this
    // call.
    SwingLayerDialogManager.showDialog(dialog)
}
