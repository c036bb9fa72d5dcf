/* Stand-in for the IDE platform's extension points: the extensions come from plugin.xml. */
package com.intellij.openapi.extensions

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.StandInApplication

class ExtensionPointName<T : Any>(val name: String) {
  /**
   * An extension here is the same instance as its class's service, unlike in the platform.
   */
  val extensionList: List<T>
    get() = (ApplicationManager.getApplication() as StandInApplication).extensions(name)

  fun <V : T> findExtension(extensionClass: Class<V>): V? =
    extensionList.firstOrNull { extensionClass.isInstance(it) }?.let(extensionClass::cast)

  companion object {
    @JvmStatic
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}
