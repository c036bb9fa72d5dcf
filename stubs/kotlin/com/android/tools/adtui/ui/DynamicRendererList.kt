/* Stand-in for the Android layer's list with per-row renderers: a list that asks its renderer for each row's size. */
package com.android.tools.adtui.ui

import com.intellij.ui.components.JBList
import javax.swing.DefaultListModel

object DynamicRendererList {
  @JvmStatic
  fun <T> createDynamicRendererList(model: DefaultListModel<T>): JBList<T> = JBList(model)
}
