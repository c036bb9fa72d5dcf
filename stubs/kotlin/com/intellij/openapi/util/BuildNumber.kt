/* Stand-in for the IDE platform's build number: "AI-251.25410.109", "251.25410" or "251.SNAPSHOT". */
package com.intellij.openapi.util

class BuildNumber(val productCode: String, private val components: List<Int>) : Comparable<BuildNumber> {
  /**
   * Missing parts count as 0, so 251.1 equals 251.1.0; the platform ranks the longer number
   * higher.
   */
  override fun compareTo(other: BuildNumber): Int {
    for (i in 0 until maxOf(components.size, other.components.size)) {
      val result = components.getOrElse(i) { 0 }.compareTo(other.components.getOrElse(i) { 0 })
      if (result != 0) return result
    }
    return 0
  }

  override fun toString() = (if (productCode.isEmpty()) "" else "$productCode-") + components.joinToString(".")

  companion object {
    /** Null for a null, empty or unparsable string. */
    @JvmStatic
    fun fromString(version: String?): BuildNumber? {
      val text = version?.trim()?.takeIf { it.isNotEmpty() } ?: return null
      val productCode = text.substringBefore('-', "")
      val components = text.substringAfter('-').split('.').map {
        if (it == "SNAPSHOT" || it == "*") Int.MAX_VALUE else it.toIntOrNull() ?: return null
      }
      return BuildNumber(productCode, components)
    }
  }
}
