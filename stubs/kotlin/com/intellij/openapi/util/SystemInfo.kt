/* Stand-in for the IDE platform's system info: the operating system from os.name. */
package com.intellij.openapi.util

object SystemInfo {
  @JvmField val isMac: Boolean = System.getProperty("os.name").startsWith("Mac")
}
