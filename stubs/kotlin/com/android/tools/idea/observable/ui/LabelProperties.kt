/* Stand-in for the IDE's Swing properties: setting one sets the label's text or icon. */
package com.android.tools.idea.observable.ui

import com.android.tools.idea.observable.SettableValue
import javax.swing.Icon
import javax.swing.JLabel

class TextProperty(private val label: JLabel) : SettableValue<String> {
  override fun set(value: String) {
    label.text = value
  }
}

class IconProperty(private val label: JLabel) : SettableValue<Icon?> {
  override fun set(value: Icon?) {
    label.icon = value
  }
}
