/* Stand-in for the IDE platform's UI helpers: borders and insets. */
package com.intellij.util.ui

import com.intellij.ui.border.CustomLineBorder
import java.awt.Color
import java.awt.Insets
import javax.swing.border.Border

object JBUI {
  @JvmStatic
  fun emptyInsets(): Insets = Insets(0, 0, 0, 0)

  object Borders {
    @JvmStatic
    fun empty(): JBEmptyBorder = empty(0)

    @JvmStatic
    fun empty(offset: Int): JBEmptyBorder = JBEmptyBorder(offset)

    /** [topAndBottom] above and below, [leftAndRight] on the sides. */
    @JvmStatic
    fun empty(topAndBottom: Int, leftAndRight: Int): JBEmptyBorder =
      JBEmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight)

    @JvmStatic
    fun customLine(color: Color, top: Int, left: Int, bottom: Int, right: Int): Border =
      CustomLineBorder(color, top, left, bottom, right)
  }
}
