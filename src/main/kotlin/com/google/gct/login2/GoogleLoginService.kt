package com.google.gct.login2

import com.google.api.client.auth.oauth2.TokenResponseException
import com.google.gct.login2.common.OAuthDataStore
import com.google.gct.login2.common.OAuthLoginCallbackHandler
import com.google.gct.login2.common.newCredential
import com.google.gct.login2.settings.GoogleLoginApplicationSettings
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.awt.Component
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.StateFlow

/** The Google users signed in to the IDE and the active one; restores them from the settings when made. */
@Service
class GoogleLoginService {
  private val settings = GoogleLoginApplicationSettings()
  private val accountClient = GoogleAccountClient()
  private val usersManager = CredentialedUsersManager(settings, accountClient)

  val allUsersFlow: StateFlow<Map<String, CredentialedUser>> get() = usersManager.allUsersFlow
  val activeUserFlow: StateFlow<CredentialedUser?> get() = usersManager.activeUserFlow

  init {
    settings.allOAuthData.forEach { usersManager.addOrUpdateUser(it.toLoginState()) }
    settings.activeUser?.takeIf { it in allUsersFlow.value }?.let(usersManager::setActiveUser)
  }

  /**
   * Runs the OAuth loopback flow for [scopes] (with the first-party scopes) and [features] on a
   * background thread; the user is added (or updated) and made active, then [onCompleted] runs.
   * Completes exceptionally with RequestCancelledException on a denial.
   */
  fun logInAsync(
    scopes: Set<OAuthScope> = emptySet(),
    preselectedUser: PreferredUser = PreferredUser.None,
    onCompleted: (() -> Unit)? = null,
    parent: Component? = null,
    features: Set<LoginFeature> = emptySet(),
  ): CompletableFuture<CredentialedUser> {
    val future = CompletableFuture<CredentialedUser>()
    thread(isDaemon = true, name = "Google sign-in") {
      try {
        future.complete(logIn(scopes + OAuthScope.entries.filter { it.is1P() }, preselectedUser, features))
      } catch (e: Exception) {
        future.completeExceptionally(e)
        return@thread
      }
      onCompleted?.invoke()
    }
    return future
  }

  private fun logIn(scopes: Set<OAuthScope>, preselectedUser: PreferredUser, features: Set<LoginFeature>): CredentialedUser {
    val handler = OAuthLoginCallbackHandler(scopes, (preselectedUser as? PreferredUser.User)?.email)
    CancellableRedirectServer(handlers = listOf(handler), authSuccessLandingPage = null, authFailureLandingPage = null)
      .apply { start(); await() }
    val credential = handler.credential!!
    val email = accountClient.getUserInfo(credential)?.email ?: error("Cannot read the signed-in user's e-mail.")
    val loginState = GoogleLoginState(email, features, credential)
    usersManager.addOrUpdateUser(loginState)
    usersManager.setActiveUser(email)
    val user = allUsersFlow.value.getValue(email)
    // The new sign-in is kept even when it allowed no feature (a plain "add account").
    settings.saveAllOAuthDataByUser(email, (user.loginStates + loginState).distinct().mapNotNull { it.makeOAuthDataStore() })
    return user
  }

  fun switchUser(email: String) = usersManager.setActiveUser(email)

  fun logOut(email: String) = usersManager.removeUser(email)

  fun logOutAllUsers() = usersManager.removeAllUsers()

  /**
   * An access token of the active user for [feature], refreshed when it has expired. When Google
   * refuses the refresh token, that login is dropped.
   */
  fun oAuthToken(feature: LoginFeature): String {
    val user = activeUserFlow.value ?: error("No Google user is active.")
    val credential = user.feature2LoginStateMap[feature]?.credential ?: error("${user.email} has not allowed ${feature.name}.")
    val expiresIn = credential.expiresInSeconds
    if (credential.accessToken == null || expiresIn != null && expiresIn <= 60) {
      try {
        credential.refreshToken()
      } catch (e: TokenResponseException) {
        credential.setAccessToken(null).refreshToken = null
        usersManager.removeInvalidatedLogins(user.email)
        throw e
      }
    }
    return credential.accessToken ?: error("${user.email} has no access token for ${feature.name}.")
  }

  private fun OAuthDataStore.toLoginState() =
    GoogleLoginState(email, featureKeys.mapNotNull { LoginFeature.getExtensionByKey(it) }.toSet(), newCredential().setRefreshToken(refreshToken))

  companion object {
    fun getInstance(): GoogleLoginService = service()
  }
}
