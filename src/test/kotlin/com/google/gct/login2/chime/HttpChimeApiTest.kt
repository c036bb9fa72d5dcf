/*
 * Tests that HttpChimeApi reads and stores an opt-in choice against the StandInFixture servers.
 * Before each test the chime endpoint flag is pointed at those servers. credentialOf runs the
 * OAuth code flow by hand: it reads the code from an unfollowed redirect and exchanges it at the
 * token endpoint. The resulting Credential reaches HttpChimeApi through its credentialFactory.
 */
package com.google.gct.login2.chime

import com.google.api.client.auth.oauth2.BearerToken
import com.google.api.client.auth.oauth2.Credential
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import standin.google.StandInFixture

class HttpChimeApiTest {
  /** The stand-in listens where the Google host names resolve (through jdk.net.hosts.file). */
  private val base get() = "https://oauth2.googleapis.com:${StandInFixture.servers.boundHttpsPort}"

  @Before
  fun pointAtStandIn() {
    // The flag gets host and port only, so the scheme is stripped from base.
    System.setProperty("studio.flags.chime.endpoint", base.removePrefix("https://"))
  }

  /** Signs [email] in at the OAuth stand-in: the code from its redirect, exchanged for a token. */
  private fun credentialOf(email: String): Credential {
    val auth = URL("$base/o/oauth2/auth?login_hint=$email&redirect_uri=http://127.0.0.1/cb").openConnection() as HttpURLConnection
    // Redirects are not followed, so the Location header that carries the code stays readable.
    auth.instanceFollowRedirects = false
    val code = auth.getHeaderField("Location").substringAfter("code=").substringBefore('&')
    val token = URL("$base/token").openConnection() as HttpURLConnection
    token.doOutput = true
    token.outputStream.use { it.write("grant_type=authorization_code&code=$code".toByteArray()) }
    // The access token is pulled out of the JSON reply by pattern, and the non-null assertion
    // fails the test if the reply has none.
    val accessToken = Regex("\"access_token\":\"([^\"]+)\"").find(token.inputStream.reader().readText())!!.groupValues[1]
    return Credential(BearerToken.authorizationHeaderAccessMethod()).setAccessToken(accessToken)
  }

  @Test
  fun noEntryReadsAsOptedInAndAStoredChoiceIsReadBack() {
    val credential = credentialOf("bob@example.com")
    val chime = HttpChimeApi(credentialFactory = { credential })
    // Nothing is stored yet for this account, and that reads as true.
    assertTrue(chime.optInStatus)
    chime.optInStatus = false
    assertFalse(chime.optInStatus)
  }

  @Test
  fun failedFetchReadsAsOptedOut() {
    // A factory that yields no credential makes the fetch fail, and the status then reads as
    // false.
    assertFalse(HttpChimeApi(credentialFactory = { null }).optInStatus)
  }
}
