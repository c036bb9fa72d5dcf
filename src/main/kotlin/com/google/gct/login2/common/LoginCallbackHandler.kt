package com.google.gct.login2.common

import com.google.api.client.auth.oauth2.Credential
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

/** One step of a sign-in that [com.google.gct.login2.CancellableRedirectServer] runs in the browser. */
interface LoginCallbackHandler {
  /** The page to open for this step, or null to skip it. */
  fun getUrl(host: String, port: Int, authUser: Int, credential: Credential?): String?

  /** Whether a request to the loopback server's [target] path is this step's callback. */
  fun canHandle(target: String): Boolean

  /** Handles the callback; false means it was not this step's answer, and the server waits on. */
  fun handle(request: HttpServletRequest, response: HttpServletResponse): Boolean
}
