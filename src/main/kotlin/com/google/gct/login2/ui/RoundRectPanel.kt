/*
 * Paints a pill-shaped chip behind its children.
 */
package com.google.gct.login2.ui

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JPanel

/** A chip: its children on a rounded rectangle of its background colour. */
class RoundRectPanel : JPanel(BorderLayout()) {
  init {
    // Not opaque, so Swing paints the parent behind the corners outside the rounded shape.
    isOpaque = false
    background = Color(0xC9E6CF)
  }

  override fun paintComponent(g: Graphics) {
    (g.create() as Graphics2D).apply {
      setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      color = background
      // Arcs equal to the height make the ends fully round; a 100×24 panel, for example, gets
      // semicircular ends of radius 12.
      fillRoundRect(0, 0, width, height, height, height)
      dispose()
    }
  }
}
