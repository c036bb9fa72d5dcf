package com.google.gct.login2

import com.google.api.client.auth.oauth2.Credential
import com.google.gct.login2.common.OAuthDataStore

/** One sign-in of [email]: the features it allowed and its credential. */
class GoogleLoginState(val email: String, val allowedFeatures: Set<LoginFeature>, val credential: Credential?) {
  val isLoggedIn: Boolean
    get() = credential != null && (credential.accessToken != null || credential.refreshToken != null)

  /** Null when there is no refresh token to keep. */
  fun makeOAuthDataStore(): OAuthDataStore? =
    credential?.refreshToken?.let { OAuthDataStore(email, allowedFeatures.map { it.key }, it) }
}
