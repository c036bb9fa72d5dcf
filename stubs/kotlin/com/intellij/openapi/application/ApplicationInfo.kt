/* Stand-in for the IDE's application info: the build comes from -Didea.build.number. */
package com.intellij.openapi.application

import com.intellij.openapi.util.BuildNumber

class ApplicationInfo private constructor(val build: BuildNumber) {
  companion object {
    @JvmStatic
    fun getInstance(): ApplicationInfo =
      ApplicationInfo(BuildNumber.fromString(System.getProperty("idea.build.number", "AI-251.25410.109"))!!)
  }
}
