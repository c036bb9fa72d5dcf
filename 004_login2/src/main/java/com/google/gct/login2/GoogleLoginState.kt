package com.google.gct.login2

import com.google.api.client.auth.oauth2.Credential
import com.google.gct.login2.common.OAuthDataStore

// CONTRACT SKELETON (owner: login2 helper) — keep these members; fill in the bodies.
/** One sign-in of [email]: the features it allowed and its credential. */
class GoogleLoginState(val email: String, val allowedFeatures: Set<LoginFeature>, val credential: Credential?) {
  val isLoggedIn: Boolean get() = TODO()

  fun makeOAuthDataStore(): OAuthDataStore? = TODO()
}
