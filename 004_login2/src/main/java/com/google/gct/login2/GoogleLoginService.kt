package com.google.gct.login2

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.awt.Component
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.flow.StateFlow

// CONTRACT SKELETON (owner: login2 helper) — keep these signatures; fill in the bodies.
@Service
class GoogleLoginService {
  val allUsersFlow: StateFlow<Map<String, CredentialedUser>> get() = TODO()
  val activeUserFlow: StateFlow<CredentialedUser?> get() = TODO()

  /**
   * Runs the OAuth loopback flow for [scopes] (with the first-party scopes) and [features]; the
   * user is added (or updated) and made active. Completes exceptionally with
   * RequestCancelledException on a denial.
   */
  fun logInAsync(
    scopes: Set<OAuthScope> = emptySet(),
    preselectedUser: PreferredUser = PreferredUser.None,
    onCompleted: (() -> Unit)? = null,
    parent: Component? = null,
    features: Set<LoginFeature> = emptySet(),
  ): CompletableFuture<CredentialedUser> = TODO()

  /** An access token of the active user for [feature]. */
  fun oAuthToken(feature: LoginFeature): String = TODO()

  companion object {
    fun getInstance(): GoogleLoginService = service()
  }
}
