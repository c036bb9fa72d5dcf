/* Stand-in for the IDE's observable values and their bindings. */
package com.android.tools.idea.observable

import java.util.concurrent.CopyOnWriteArrayList

interface SettableValue<T> {
  fun set(value: T)
}

/** A value that tells its listeners when it changes. */
interface ObservableValue<T> {
  fun get(): T

  fun addListener(listener: () -> Unit)

  fun removeListener(listener: () -> Unit)

  /** This value mapped through [function]; it changes when this value does. */
  fun <S> transform(function: (T) -> S): ObservableValue<S> {
    val source = this
    return object : ObservableValue<S> {
      override fun get() = function(source.get())

      override fun addListener(listener: () -> Unit) = source.addListener(listener)

      override fun removeListener(listener: () -> Unit) = source.removeListener(listener)
    }
  }
}

class ValueProperty<T>(private var value: T) : ObservableValue<T>, SettableValue<T> {
  private val listeners = CopyOnWriteArrayList<() -> Unit>()

  override fun get() = value

  override fun set(value: T) {
    if (value == this.value) return
    this.value = value
    listeners.forEach { it() }
  }

  override fun addListener(listener: () -> Unit) {
    listeners += listener
  }

  override fun removeListener(listener: () -> Unit) {
    listeners -= listener
  }
}

/** Keeps each bound destination equal to its source until the bindings are released. */
class BindingsManager {
  private val releases = mutableListOf<() -> Unit>()

  fun <T> bind(dest: SettableValue<T>, src: ObservableValue<T>) {
    val update = { dest.set(src.get()) }
    update()
    src.addListener(update)
    releases += { src.removeListener(update) }
  }

  fun releaseAll() {
    releases.forEach { it() }
    releases.clear()
  }
}
