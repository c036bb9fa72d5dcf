/* Stand-in for the IDE platform's data manager: a component's data comes from the providers on it and its parents. */
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import java.awt.Component
import javax.swing.JComponent

object DataManager {
  private const val PROVIDER = "standin.dataProvider"

  @JvmStatic
  fun registerDataProvider(component: JComponent, provider: (String) -> Any?) = component.putClientProperty(PROVIDER, provider)

  @Suppress("UNCHECKED_CAST")
  @JvmStatic
  fun getDataContext(component: Component): DataContext = DataContext { dataId ->
    generateSequence(component) { it.parent }.firstNotNullOfOrNull {
      ((it as? JComponent)?.getClientProperty(PROVIDER) as? (String) -> Any?)?.invoke(dataId)
    }
  }
}
