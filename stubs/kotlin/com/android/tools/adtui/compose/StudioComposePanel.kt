/* Stand-in for the IDE's Compose panel: a Swing panel that holds a ComposePanel with the content. */
package com.android.tools.adtui.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposePanel
import java.awt.BorderLayout
import javax.swing.JPanel

class StudioComposePanel(content: @Composable () -> Unit) : JPanel(BorderLayout()) {
  init {
    add(ComposePanel().apply {
      background = this@StudioComposePanel.background
      setContent(content)
    })
  }
}
