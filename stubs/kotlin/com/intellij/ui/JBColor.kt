/* Stand-in for the IDE platform's theme colours: only the border colour. */
package com.intellij.ui

import java.awt.Color

object JBColor {
  @JvmStatic
  fun border(): Color = Color(0xD1D1D1)
}
