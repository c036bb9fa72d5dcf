/* Stand-in for the IDE platform's links: a flat button drawn as a link that runs something when clicked. */
package com.intellij.ui.components

import com.intellij.ide.BrowserUtil
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import java.awt.Color
import java.awt.Cursor
import javax.swing.JButton

open class ActionLink(text: String, perform: (ActionLink) -> Unit) : JButton(text) {
  init {
    isBorderPainted = false
    isContentAreaFilled = false
    foreground = Color(0x2F65CA)
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    addActionListener { perform(this) }
  }
}

/** Runs [action] with the link's data context. */
class AnActionLink(action: AnAction, place: String) : ActionLink(action.text.orEmpty(), { link ->
  val event = AnActionEvent(DataManager.getDataContext(link), Presentation(action.text), place)
  action.update(event)
  if (event.presentation.isEnabled) action.actionPerformed(event)
})

class BrowserLink(text: String, url: String) : ActionLink(text, { BrowserUtil.browse(url) })
