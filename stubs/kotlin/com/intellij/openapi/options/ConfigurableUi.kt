/* Stand-in for the IDE platform's settings page UI: the page's component and its settings of type S. */
package com.intellij.openapi.options

import javax.swing.JComponent

interface ConfigurableUi<S> {
  fun reset(settings: S)

  fun isModified(settings: S): Boolean

  fun apply(settings: S)

  fun getComponent(): JComponent
}
