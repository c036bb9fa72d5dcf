/*
 * Stand-in for the IDE platform's browser launcher: a plain browser that GETs the page itself on a
 * background thread and follows its redirects (host names through jdk.net.hosts.file, TLS through
 * the default trust store) until a page that is not a redirect.
 */
package com.intellij.ide

import com.intellij.openapi.diagnostic.Logger
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

object BrowserUtil {
  @JvmStatic
  fun browse(url: String) {
    thread(isDaemon = true, name = "Browser") {
      try {
        var page: URL? = URL(url)
        while (page != null) {
          val connection = page.openConnection() as HttpURLConnection
          connection.instanceFollowRedirects = false
          // No keep-alive: a page's server can stop as soon as it has answered.
          connection.setRequestProperty("Connection", "close")
          val location = connection.getHeaderField("Location")
          val redirected = connection.responseCode in 300..399 && location != null
          connection.disconnect()
          page = if (redirected) URL(page, location) else null
        }
      } catch (e: Exception) {
        Logger.getInstance(BrowserUtil::class.java).warn("Browser: cannot open $url: $e")
      }
    }
  }
}
