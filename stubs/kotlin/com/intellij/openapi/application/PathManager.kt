/* Stand-in for the IDE platform's paths: the config folder is -Didea.config.path, else ~/.config/ide-stand-in. */
package com.intellij.openapi.application

object PathManager {
  @JvmStatic
  fun getConfigPath(): String =
    System.getProperty("idea.config.path") ?: "${System.getProperty("user.home")}/.config/ide-stand-in"
}
