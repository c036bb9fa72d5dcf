package com.google.gct.wizard

import kotlin.reflect.KClass

/** The states that a wizard's pages share: one of each state class. */
class WizardState {
  @PublishedApi internal val states = mutableMapOf<KClass<*>, Any>()

  /** The state of class [T], made by [create] the first time it is asked for. */
  inline fun <reified T : Any> getOrCreateState(create: () -> T): T = states.getOrPut(T::class, create) as T
}
