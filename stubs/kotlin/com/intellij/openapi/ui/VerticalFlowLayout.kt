/* Stand-in for the IDE platform's vertical flow layout: components top to bottom at their preferred heights. */
package com.intellij.openapi.ui

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager

class VerticalFlowLayout @JvmOverloads constructor(
  private val alignment: Int = TOP,
  private val hGap: Int = 5,
  private val vGap: Int = 5,
  private val fillHorizontally: Boolean = true,
  private val fillVertically: Boolean = false,
) : LayoutManager {
  override fun addLayoutComponent(name: String?, comp: Component?) {}

  override fun removeLayoutComponent(comp: Component?) {}

  override fun preferredLayoutSize(parent: Container) = size(parent) { it.preferredSize }

  override fun minimumLayoutSize(parent: Container) = size(parent) { it.minimumSize }

  private fun size(parent: Container, of: (Component) -> Dimension): Dimension {
    val sizes = parent.components.filter { it.isVisible }.map(of)
    val insets = parent.insets
    return Dimension(
      (sizes.maxOfOrNull { it.width } ?: 0) + 2 * hGap + insets.left + insets.right,
      sizes.sumOf { it.height + vGap } + vGap + insets.top + insets.bottom,
    )
  }

  override fun layoutContainer(parent: Container) {
    val visible = parent.components.filter { it.isVisible }
    val insets = parent.insets
    val width = parent.width - insets.left - insets.right - 2 * hGap
    val extra = (parent.height - preferredLayoutSize(parent).height).coerceAtLeast(0)
    var y = insets.top + vGap + when {
      fillVertically -> 0
      alignment == MIDDLE -> extra / 2
      alignment == BOTTOM -> extra
      else -> 0
    }
    for (c in visible) {
      val size = c.preferredSize
      val height = size.height + if (fillVertically) extra / visible.size else 0
      c.setBounds(insets.left + hGap, y, if (fillHorizontally) width else minOf(size.width, width), height)
      y += height + vGap
    }
  }

  companion object {
    const val TOP = 0
    const val MIDDLE = 1
    const val BOTTOM = 2
  }
}
