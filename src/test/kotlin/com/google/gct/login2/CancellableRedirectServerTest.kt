/*
 * Tests the sign-in redirect server with scripted steps. Each Step gives the URL of its page,
 * accepts requests to that path and counts how often it was handled. run starts a server over the
 * steps and waits for it to finish.
 */
package com.google.gct.login2

import com.google.api.client.auth.oauth2.Credential
import com.google.gct.login2.common.LoginCallbackHandler
import java.io.IOException
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CancellableRedirectServerTest {
  /** A step at [path] (null: no page), whose answer fails when [fails]. */
  private class Step(private val path: String?, private val fails: Boolean = false) : LoginCallbackHandler {
    var handled = 0
    /**
     * Records the authUser passed to getUrl, but only for a step that has a page.
     */
    var authUser = 0

    override fun getUrl(host: String, port: Int, authUser: Int, credential: Credential?) =
      path?.let { this.authUser = authUser; "http://$host:$port$it" }

    /**
     * The query is dropped before comparing, so a step at /first?authuser=3 handles the target
     * /first.
     */
    override fun canHandle(target: String) = path?.substringBefore('?') == target

    override fun handle(request: HttpServletRequest, response: HttpServletResponse): Boolean {
      handled++
      if (fails) error("broken")
      return true
    }
  }

  private fun run(vararg steps: Step) =
    CancellableRedirectServer(handlers = steps.toList(), authSuccessLandingPage = null, authFailureLandingPage = null)
      .apply { start(); await() }

  @Test
  fun browserGoesThroughEachStepSkippingThoseWithoutAPage() {
    val first = Step("/first?authuser=3")
    val skipped = Step(null)
    val last = Step("/last")
    run(first, skipped, last)
    assertEquals(listOf(1, 0, 1), listOf(first.handled, skipped.handled, last.handled))
    // The authuser=3 from the first page's query reached the URL of the last step.
    assertEquals(3, last.authUser)
  }

  @Test
  fun anOAuthErrorCancelsAndAFailingStepFails() {
    // An error parameter in the first redirect cancels the flow before /never is reached.
    assertThrows(RequestCancelledException::class.java) { run(Step("/first?error=access_denied"), Step("/never")) }
    val e = assertThrows(IOException::class.java) { run(Step("/first"), Step("/last", fails = true)) }
    // An exception thrown by a step's handler surfaces as an IOException that quotes its message.
    assertEquals("User authorization failed (broken)", e.message)
  }
}
