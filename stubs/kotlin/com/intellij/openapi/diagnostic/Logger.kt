/* Stand-in for the IDE platform's logger, over java.util.logging. */
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  fun info(message: String) = delegate.info(message)

  fun warn(message: String, t: Throwable? = null) = delegate.log(Level.WARNING, message, t)

  companion object {
    @JvmStatic
    fun getInstance(category: String): Logger = Logger(java.util.logging.Logger.getLogger(category))

    // The category is the bare class name, while the IDE platform's Logger puts "#" before it.
    @JvmStatic
    fun getInstance(c: Class<*>): Logger = getInstance(c.name)
  }
}

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)
