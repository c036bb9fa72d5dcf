package com.google.gct.login2

import com.google.api.client.auth.oauth2.Credential
import com.google.api.client.util.Throwables
import com.google.common.annotations.VisibleForTesting
import com.google.gct.login2.common.LoginCallbackHandler
import com.intellij.ide.BrowserUtil
import java.io.IOException
import java.util.concurrent.locks.ReentrantLock
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import kotlin.concurrent.withLock
import org.mortbay.jetty.Request
import org.mortbay.jetty.Server
import org.mortbay.jetty.handler.AbstractHandler

/** An HTTP server that opens a browser to [handlers]'s callback url and authenticates users. */
class CancellableRedirectServer(
  @VisibleForTesting var port: Int = -1,
  private val handlers: List<LoginCallbackHandler>,
  private val authSuccessLandingPage: String?,
  private val authFailureLandingPage: String?,
) {

  private var server: Server? = null
  private var authUser = -1

  var credential: Credential? = null
  /** Lock on user response data. */
  private val lock = ReentrantLock()
  private val callbackHandled = lock.newCondition()
  var error: String? = null
    private set
  private var success = false

  /** Starts the server. */
  fun start() {
    // -1 means no port was chosen, so a free one is picked and stored for later getUrl calls.
    if (port == -1) {
      port = getUnusedPort()
    }

    val server = Server(port)
    for (c in server.connectors) {
      // Binds every connector to the loopback host, so the callback is reachable only from this
      // machine.
      c.host = "localhost"
    }

    // Handlers must be non-empty: both this index and the iterator's first next() throw on an
    // empty list.
    val firstHandler = handlers[0]

    server.addHandler(CallbackHandler(handlers.listIterator()))
    server.start()
    // Set once started, so await and stop stop it even if the url or browser step below throws.
    this.server = server

    // No user or credential exists yet, so -1 and null are passed.
    val url: String = firstHandler.getUrl(
      "localhost",
      port,
      -1,
      null,
    ) ?: error("Url is null.")
    BrowserUtil.browse(url)
    log.info("Opened url is $url.")
  }

  /**
   * When canHandle(url) returns true for any handler, calls that handler's
   * [LoginCallbackHandler.handle] for any handler, we send a redirect response to the client that
   * triggers a new server request using the next handler's [LoginCallbackHandler.getUrl].
   * This servlet then awaits the handling of this additional request.
   */
  inner class CallbackHandler(
    private val handlerIterator: Iterator<LoginCallbackHandler>,
  ) : AbstractHandler() {

    /**
     * Consumes the same first handler that start() opened the browser for.
     */
    private var currentHandler: LoginCallbackHandler? = handlerIterator.next()

    /** Handles and consumes requests to the localhost server's port. */
    override fun handle(
      target: String,
      request: HttpServletRequest,
      response: HttpServletResponse,
      dispatch: Int,
    ) {
      val activeHandler = currentHandler ?: return
      try {
        // Requests the current handler rejects are left unhandled so Jetty can pass them on.
        if (activeHandler.canHandle(target)) {
          (request as? Request)?.isHandled = true

          // Received an authorization token, time to cancel the await.
          error = request.getParameter("error")
          if (error != null) {
            // Meaning that oauth2 servers returned an error.
            if (authFailureLandingPage != null) {
              response.sendRedirect(authFailureLandingPage)
            }
            // Flush response when underlying request is handled.
            response.flushBuffer()
            // Keeps the error parameter, so await tells a denial from another OAuth error.
            signalCallbackHandled(false, error)
            return
          }
          // If handle returns false nothing is sent or signalled, and await keeps waiting.
          if (activeHandler.handle(request, response)) {
            // An unparsable authuser keeps the previous value.
            request.getParameter("authuser")?.toIntOrNull()?.let { authUser = it }

            // Keep finding a valid redirect url for the next handler to handle.
            var redirectUrl: String? = null
            // Handlers whose getUrl returns null are skipped: with A, B, C where B gives null, the
            // browser goes from A to C.
            while (handlerIterator.hasNext() && redirectUrl == null) {
              currentHandler = handlerIterator.next()
              redirectUrl =
                currentHandler?.getUrl("localhost", port, authUser, credential)
            }
            // With no next handler, fall back to the success page; if that is also null, only the
            // flush is sent.
            val landingUrl = redirectUrl ?: authSuccessLandingPage

            if (landingUrl != null) {
              response.sendRedirect(landingUrl)
            }
            // Flush response when underlying request is handled.
            response.flushBuffer()

            // Success is signalled only after the last handler; otherwise the redirected request
            // drives the next step.
            if (redirectUrl == null) {
              signalCallbackHandled(true, null)
              return
            }
          }
        }
      } catch (e: Exception) {
        signalCallbackHandled(false, e.localizedMessage)
      }
    }
  }

  /** Waits until all handlers are processed or an error occurs, then shuts down the server. */
  fun await() {
    lock.withLock {
      try {
        // The loop covers spurious wakeups and a signal sent before await took the lock.
        while (!success && error == null) {
          log.info("Listening on port $port: wait until all handlers are processed or error occurs.")
          callbackHandled.awaitUninterruptibly()
        }
        // The User has either denied or accepted the permission. We can start to shutdown the server.
        if (error != null) {
          if (error == "Request cancelled." || error == "access_denied") {
            throw RequestCancelledException()
          } else {
            throw IOException("User authorization failed ($error)")
          }
        }
      } finally {
        // The server is stopped whether the flow succeeded or threw.
        server?.stop()
        server = null
      }
    }
  }

  /** Stops the redirect server. */
  fun stop() {
    try {
      server?.stop()
    } catch (e: Exception) {
      // Jetty's stop() implementation throws only an Exception.
      Throwables.propagateIfPossible(e)
      throw IOException(e)
    }
    // Wakes a thread blocked in await, which then throws RequestCancelledException.
    signalCallbackHandled(false, "Request cancelled.")
  }

  /** Signal that the user has handled the response. */
  private fun signalCallbackHandled(isSuccess: Boolean, errorMessage: String?) {
    // Written under the lock so await reads success and error together.
    lock.withLock {
      success = isSuccess
      error = errorMessage
      callbackHandled.signal()
    }
  }
}
