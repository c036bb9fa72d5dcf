/* Stand-in for the IDE platform's coloured text component: one line of text fragments, each with its own attributes. */
package com.intellij.ui

import com.intellij.util.ui.JBUI
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.LookAndFeel
import javax.swing.border.Border

open class SimpleColoredComponent : JComponent() {
  private val fragments = mutableListOf<Pair<String, SimpleTextAttributes>>()
  /** Padding inside [myBorder]. */
  var ipad: Insets = Insets(1, 2, 1, 2)
  /** The inner border, inside the component's [border]. */
  var myBorder: Border? = JBUI.Borders.empty(1, 2)

  init {
    LookAndFeel.installColorsAndFont(this, "Label.background", "Label.foreground", "Label.font")
    isOpaque = true
  }

  fun clear() {
    fragments.clear()
    repaint()
  }

  /** Adds a fragment; returns this component. */
  fun append(text: String, attributes: SimpleTextAttributes = SimpleTextAttributes.REGULAR_ATTRIBUTES): SimpleColoredComponent {
    fragments += text to attributes
    revalidate()
    repaint()
    return this
  }

  private fun padding(): Insets {
    val outer = insets
    val inner = myBorder?.getBorderInsets(this) ?: Insets(0, 0, 0, 0)
    return Insets(outer.top + inner.top + ipad.top, outer.left + inner.left + ipad.left,
      outer.bottom + inner.bottom + ipad.bottom, outer.right + inner.right + ipad.right)
  }

  private fun metrics(attributes: SimpleTextAttributes) = getFontMetrics(font.deriveFont(attributes.style))

  override fun getPreferredSize(): Dimension {
    val pad = padding()
    val width = fragments.sumOf { (text, attributes) -> metrics(attributes).stringWidth(text) }
    return Dimension(width + pad.left + pad.right, getFontMetrics(font).height + pad.top + pad.bottom)
  }

  override fun getMinimumSize(): Dimension = preferredSize

  override fun paintComponent(g: Graphics) {
    if (isOpaque) {
      g.color = background
      g.fillRect(0, 0, width, height)
    }
    val pad = padding()
    var x = pad.left
    val baseline = pad.top + getFontMetrics(font).ascent
    // Only each fragment's style and foreground colour are drawn; the platform also paints
    // attribute backgrounds, underlines, strikeouts and waves.
    for ((text, attributes) in fragments) {
      g.font = font.deriveFont(attributes.style)
      g.color = attributes.fgColor ?: foreground
      g.drawString(text, x, baseline)
      x += metrics(attributes).stringWidth(text)
    }
  }
}
