/* Stand-in for the IDE platform's relative fonts: a font scaled from the component's own. */
package com.intellij.ui

import java.awt.Font

class RelativeFont private constructor(private val scale: Float) {
  fun derive(font: Font): Font = font.deriveFont(font.size2D * scale)

  companion object {
    @JvmField val SMALL = RelativeFont(1 / 1.1f)
    @JvmField val LARGE = RelativeFont(1.1f)
    @JvmField val HUGE = RelativeFont(1.1f * 1.1f)
  }
}
