/* Stand-in for the IDE platform's actions: an action reads what it acts on from a data context. */
package com.intellij.openapi.actionSystem

import javax.swing.Icon

abstract class AnAction(val text: String? = null, val icon: Icon? = null) {
  abstract fun actionPerformed(e: AnActionEvent)

  open fun update(e: AnActionEvent) {}
}

class Presentation(var text: String?) {
  var isEnabled = true
}

class AnActionEvent(val dataContext: DataContext, val presentation: Presentation, val place: String) {
  fun <T> getData(key: DataKey<T>): T? = dataContext.getData(key)
}

fun interface DataContext {
  fun getData(dataId: String): Any?
}

@Suppress("UNCHECKED_CAST")
fun <T> DataContext.getData(key: DataKey<T>): T? = getData(key.name) as T?

class DataKey<T> private constructor(val name: String) {
  fun `is`(dataId: String): Boolean = dataId == name

  companion object {
    /**
     * Each call makes a new key, unlike the platform, which keeps one key per name.
     */
    @JvmStatic
    fun <T> create(name: String): DataKey<T> = DataKey(name)
  }
}

object ActionPlaces {
  const val UNKNOWN = "unknown"
}
