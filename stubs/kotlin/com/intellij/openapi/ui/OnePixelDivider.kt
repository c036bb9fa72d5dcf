/* Stand-in for the IDE platform's one-pixel divider: only its line colour. */
package com.intellij.openapi.ui

import java.awt.Color

object OnePixelDivider {
  @JvmField val BACKGROUND: Color = Color(0xD1D1D1)
}
