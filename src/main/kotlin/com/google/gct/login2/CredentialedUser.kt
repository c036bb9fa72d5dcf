package com.google.gct.login2

import java.awt.Image

/** A signed-in Google account, with the login state of each feature that it is logged in for. */
data class CredentialedUser(
  val name: String?,
  val picture: Image?,
  val email: String,
  val feature2LoginStateMap: Map<LoginFeature, GoogleLoginState>,
) {
  val loginStates: List<GoogleLoginState>
    get() = feature2LoginStateMap.values.distinct()

  fun isLoggedIn(feature: LoginFeature): Boolean = feature2LoginStateMap[feature]?.isLoggedIn == true
}
