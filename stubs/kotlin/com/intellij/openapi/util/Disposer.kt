/* Stand-in for the IDE platform's Disposer: disposing a parent disposes its children first. */
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = java.util.Collections.newSetFromMap(IdentityHashMap<Disposable, Boolean>())

  @JvmStatic
  fun newDisposable(): Disposable = Disposable {}

  /**
   * A parent that is already disposed accepts the child here, and the child is never disposed; the
   * platform throws instead.
   */
  @JvmStatic
  fun register(parent: Disposable, child: Disposable) {
    synchronized(this) { children.getOrPut(parent) { mutableListOf() }.add(child) }
  }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    val toDispose = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty()
    }
    toDispose.asReversed().forEach(::dispose)
    disposable.dispose()
  }
}
