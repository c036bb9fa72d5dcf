package com.google.gct.login2.ui

import java.awt.Color
import javax.swing.JPanel
import javax.swing.UIManager

/** The colours of the sign-in UI, from the current look and feel. */
object GoogleLoginUI {
  object Colors {
    val foreground: Color get() = UIManager.getColor("Label.foreground")
    val secondaryForeground: Color get() = UIManager.getColor("Label.disabledForeground") ?: Color.GRAY

    object SettingsPanel {
      val listBackground: Color get() = UIManager.getColor("List.background")
    }
  }
}

/** Marks a row under the mouse pointer: half-way between the list and its selection colour. */
fun JPanel.showHoverEffect() {
  val list = UIManager.getColor("List.background")
  val selection = UIManager.getColor("List.selectionBackground")
  background = Color((list.red + selection.red) / 2, (list.green + selection.green) / 2, (list.blue + selection.blue) / 2)
}

fun JPanel.hideHoverEffect(background: Color) {
  this.background = background
}
