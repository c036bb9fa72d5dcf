/*
 * Runs Google's authorization-code sign-in as a LoginCallbackHandler. getUrl builds the browser
 * URL and records the loopback redirect URI. handle then checks the state, exchanges the returned
 * code at the token endpoint with that same URI, and stores the credential. getUrl must therefore
 * run before handle. Credentials from newCredential share one HTTP transport and refresh at the
 * same token endpoint with the same client parameters.
 */
package com.google.gct.login2.common

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl
import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest
import com.google.api.client.auth.oauth2.BearerToken
import com.google.api.client.auth.oauth2.ClientParametersAuthentication
import com.google.api.client.auth.oauth2.Credential
import com.google.api.client.http.GenericUrl
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.gct.login2.OAuthScope
import java.util.UUID
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

private const val CLIENT_ID = "YOUR_OAUTH_CLIENT_ID"
private const val CLIENT_SECRET = "YOUR_OAUTH_CLIENT_SECRET"
private const val AUTHORIZATION_URL = "https://accounts.google.com/o/oauth2/auth"
private const val TOKEN_URL = "https://oauth2.googleapis.com/token"
private const val CALLBACK_PATH = "/oauth2callback"

/**
 * Shared by the code exchange, every credential from newCredential, and GoogleAccountClient's
 * profile requests.
 */
internal val httpTransport = NetHttpTransport()

/** An empty credential that refreshes its access token at Google's token endpoint. */
internal fun newCredential(): Credential =
  Credential.Builder(BearerToken.authorizationHeaderAccessMethod())
    .setTransport(httpTransport)
    .setJsonFactory(GsonFactory.getDefaultInstance())
    .setTokenServerEncodedUrl(TOKEN_URL)
    .setClientAuthentication(ClientParametersAuthentication(CLIENT_ID, CLIENT_SECRET))
    .build()

/**
 * Google's authorization-code flow: the browser asks for [scopes] (offering [loginHint] first) and
 * comes back to the loopback server, where the code is exchanged for [credential].
 */
class OAuthLoginCallbackHandler(private val scopes: Set<OAuthScope>, private val loginHint: String?) :
  LoginCallbackHandler {
  // Random for each handler, so handle refuses a callback whose state came from another sign-in.
  private val state = UUID.randomUUID().toString()
  // Empty until getUrl runs; the code exchange must send the same redirect URI as the
  // authorization request.
  private var redirectUri = ""
  var credential: Credential? = null
    private set

  override fun getUrl(host: String, port: Int, authUser: Int, credential: Credential?): String {
    redirectUri = "http://$host:$port$CALLBACK_PATH"
    return AuthorizationCodeRequestUrl(AUTHORIZATION_URL, CLIENT_ID)
      .setRedirectUri(redirectUri)
      .setScopes(scopes.map { it.url })
      .setState(state)
      .apply { loginHint?.let { set("login_hint", it) } }
      .build()
  }

  override fun canHandle(target: String): Boolean = target == CALLBACK_PATH

  override fun handle(request: HttpServletRequest, response: HttpServletResponse): Boolean {
    // A callback of another sign-in (another state) is not this one's answer.
    if (request.getParameter("state") != state) return false
    // A callback without a code, such as a refusal, returns false, so the server keeps waiting.
    val code = request.getParameter("code") ?: return false
    // If the token endpoint rejects the code, execute throws before the assignment below, and
    // credential stays null.
    val tokens = AuthorizationCodeTokenRequest(httpTransport, GsonFactory.getDefaultInstance(), GenericUrl(TOKEN_URL), code)
      .setRedirectUri(redirectUri)
      .setClientAuthentication(ClientParametersAuthentication(CLIENT_ID, CLIENT_SECRET))
      .execute()
    credential = newCredential().setFromTokenResponse(tokens)
    response.contentType = "text/plain"
    response.writer.write("Signed in. You can close this page.")
    return true
  }
}
