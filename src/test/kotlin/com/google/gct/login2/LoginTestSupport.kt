package com.google.gct.login2

import java.nio.file.Files
import standin.google.StandInFixture

/** Starts the Google stand-in and gives the IDE stand-in a private config folder, before any sign-in. */
object LoginTestSupport {
  init {
    StandInFixture.servers
    if (System.getProperty("idea.config.path") == null) {
      System.setProperty("idea.config.path", Files.createTempDirectory("ide-config").toString())
    }
  }

  /** The first registered feature that the settings page lists. */
  val feature: LoginFeature get() = LoginFeature.EP_NAME.extensionList.first { !it.isInternal }
}
