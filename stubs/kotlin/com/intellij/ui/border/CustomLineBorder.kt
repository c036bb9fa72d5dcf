/* Stand-in for the IDE platform's line border: lines of the given widths on each side. */
package com.intellij.ui.border

import java.awt.Color
import javax.swing.border.MatteBorder

class CustomLineBorder(color: Color, top: Int, left: Int, bottom: Int, right: Int) :
  MatteBorder(top, left, bottom, right, color)
