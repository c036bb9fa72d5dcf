/* Stand-in for the Android layer's empty-state panel: centred lines of text and one action link below them. */
package com.android.tools.adtui.stdui

import com.intellij.ui.components.ActionLink
import java.awt.Component
import java.awt.GridBagLayout
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel

interface Chunk

class TextChunk(val text: String) : Chunk

object NewLineChunk : Chunk

class LabelData(vararg val chunks: Chunk)

class ActionData(val text: String, val callback: () -> Unit)

class EmptyStatePanel(label: LabelData, actionData: ActionData? = null) : JPanel(GridBagLayout()) {
  init {
    val lines = mutableListOf(StringBuilder())
    label.chunks.forEach { if (it is TextChunk) lines.last().append(it.text) else lines += StringBuilder() }
    add(Box(BoxLayout.Y_AXIS).apply {
      lines.forEach { add(JLabel(it.toString()).apply { alignmentX = Component.CENTER_ALIGNMENT }) }
      actionData?.let { data -> add(ActionLink(data.text) { data.callback() }.apply { alignmentX = Component.CENTER_ALIGNMENT }) }
    })
  }
}
