/*
 * Stand-in for the IDE platform's list toolbar: a row of buttons above the list, "+" for the add
 * action and one per extra action, enabled by the action's update for the list's data context.
 * It has no up, down or remove buttons, so disabling them leaves nothing to do.
 */
package com.intellij.ui

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Insets
import javax.swing.JButton
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane

class ToolbarDecorator private constructor(private val list: JList<*>) {
  private var addActionName = "Add"
  private var addAction: (() -> Unit)? = null
  private val extraActions = mutableListOf<AnAction>()

  fun disableUpAction() = this

  fun disableDownAction() = this

  fun disableRemoveAction() = this

  fun setAddActionName(name: String) = apply { addActionName = name }

  fun setAddAction(action: () -> Unit) = apply { addAction = action }

  fun addExtraActions(vararg actions: AnAction) = apply { extraActions += actions }

  fun createPanel(): JPanel {
    val toolbar = JPanel(FlowLayout(FlowLayout.LEFT, 2, 2))
    fun button(text: String?, tooltip: String?, run: () -> Unit) =
      JButton(text).apply { margin = Insets(1, 4, 1, 4); toolTipText = tooltip; addActionListener { run() }; toolbar.add(this) }
    addAction?.let { run -> button("+", addActionName, run) }
    val buttons = extraActions.associateWith { action ->
      button(action.text, action.text) { enabledEvent(action)?.let(action::actionPerformed) }
    }
    val update = { buttons.forEach { (action, button) -> button.isEnabled = enabledEvent(action) != null } }
    list.addListSelectionListener { update() }
    list.addPropertyChangeListener("model") { update() }
    update()
    return JPanel(BorderLayout()).apply {
      add(toolbar, BorderLayout.NORTH)
      add(JScrollPane(list), BorderLayout.CENTER)
    }
  }

  /** The event for [action] on the list's data, or null when the action's update disables it. */
  private fun enabledEvent(action: AnAction): AnActionEvent? =
    AnActionEvent(DataManager.getDataContext(list), Presentation(action.text), ActionPlaces.UNKNOWN)
      .also(action::update)
      .takeIf { it.presentation.isEnabled }

  companion object {
    @JvmStatic
    fun createDecorator(list: JList<*>) = ToolbarDecorator(list)
  }
}
