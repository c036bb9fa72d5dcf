/* Stand-in for the IDE platform's text attributes: a font style and an optional colour. */
package com.intellij.ui

import java.awt.Color
import java.awt.Font

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
  companion object {
    @JvmField val REGULAR_ATTRIBUTES = SimpleTextAttributes(Font.PLAIN, null)
    @JvmField val REGULAR_BOLD_ATTRIBUTES = SimpleTextAttributes(Font.BOLD, null)
  }
}
