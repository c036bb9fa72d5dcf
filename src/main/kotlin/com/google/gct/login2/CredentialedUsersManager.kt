package com.google.gct.login2

import com.google.api.client.auth.oauth2.Credential
import com.google.gct.login2.common.OAuthDataStore
import com.google.gct.login2.settings.GoogleLoginApplicationSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Cache of credentialed users that the user has logged into the IDE with along with which user, if
 * any, is the active user.
 */
class CredentialedUsersManager(
  private val settings: GoogleLoginApplicationSettings,
  private val accountClient: GoogleAccountClient,
) {

  /**
   * One lock serializes changes to both flows and the matching settings writes.
   */
  private val lock = Any()

  private val mutableAllUsersFlow = MutableStateFlow(emptyMap<String, CredentialedUser>())
  private val mutableActiveUserFlow: MutableStateFlow<CredentialedUser?> = MutableStateFlow(null)

  val allUsersFlow: StateFlow<Map<String, CredentialedUser>>
    get() = synchronized(lock) { mutableAllUsersFlow }

  val activeUserFlow: StateFlow<CredentialedUser?>
    get() = synchronized(lock) { mutableActiveUserFlow }

  fun setActiveUser(userEmail: String) {
    synchronized(lock) {
      // Throws IllegalStateException for an email not in allUsersFlow.
      val user = mutableAllUsersFlow.value[userEmail] ?: error("$userEmail is not a logged in user.")
      mutableActiveUserFlow.value = user
      settings.saveActiveUser(userEmail)
    }
  }

  fun addOrUpdateUser(loginState: GoogleLoginState) {
    synchronized(lock) {
      mutableAllUsersFlow.update {
        val users = it.toMutableMap()
        // New features replace entries for the same feature and keep the rest: old {A→s1, B→s1}
        // plus s2 allowing B, C gives {A→s1, B→s2, C→s2}.
        users.compute(loginState.email) { _, old ->
          if (old != null) {
            old.copy(
              feature2LoginStateMap = old.feature2LoginStateMap +
                loginState.allowedFeatures.associateWith { loginState }
            )
          } else {
            createUser(loginState)
          }
        }
        users
      }
    }
  }

  internal fun createUser(loginState: GoogleLoginState): CredentialedUser {
    // Without a credential there is no lookup, so name falls back to the email and picture is
    // null.
    val userInfo = loginState.credential?.let { accountClient.getUserInfo(it) }
    val userPicture = userInfo?.let { accountClient.getUserPicture(it) }
    return CredentialedUser(
      name = userInfo?.name ?: loginState.email,
      picture = userPicture,
      email = loginState.email,
      feature2LoginStateMap = loginState.allowedFeatures.associateWith { loginState },
    )
  }

  /**
   * Removes all logins for user with [userEmail] whose [LoginFeature]'s respective [Credential]s
   * were invalidated.
   *
   * This method should only be invoked then the user wide credentials for [userEmail] were
   * invalidated.
   *
   * The [LoginFeature]'s respective [Credential]s in the credential file need to be deleted also.
   */
  fun removeInvalidatedLogins(userEmail: String) {
    synchronized(lock) {
      // An unknown email is a no-op and leaves settings untouched.
      if (mutableAllUsersFlow.value[userEmail] != null) {
        mutableAllUsersFlow.update {
          val users = it.toMutableMap()
          users.computeIfPresent(userEmail) { _, user ->
            user.copy(
              feature2LoginStateMap = user.feature2LoginStateMap.filter { entry ->
                entry.value.isLoggedIn
              }
            )
          }
          users
        }
        val user = mutableAllUsersFlow.value[userEmail]
        // Login states whose makeOAuthDataStore returns null are not persisted.
        val newOAuthData: List<OAuthDataStore> = user?.loginStates?.mapNotNull { it.makeOAuthDataStore() } ?: emptyList()
        settings.saveAllOAuthDataByUser(userEmail, newOAuthData)

        // Re-enters the reentrant lock; an active user is replaced by its updated copy, another
        // active user stays.
        if (mutableActiveUserFlow.value?.email == userEmail) setActiveUser(userEmail) // update the active user
      }
    }

  }

  /**
   * Removes all logins for [userEmail].
   *
   * This method should only be invoked then the user wide credentials for [userEmail] were
   * invalidated.
   */
  fun removeUser(userEmail: String) {
    synchronized(lock) {
      mutableAllUsersFlow.update {
        val users = it.toMutableMap()
        users.remove(userEmail)
        users
      }
      // The active user is cleared only when it is the removed user.
      mutableActiveUserFlow.update { user -> if (user?.email == userEmail) null else user }
      settings.clearStoredOAuthData(userEmail)
      settings.clearActiveUserIfApplicable(userEmail)
    }
  }

  fun removeAllUsers() {
    synchronized(lock) {
      mutableAllUsersFlow.value = emptyMap()
      mutableActiveUserFlow.value = null
      settings.clearAllStoredOAuthData()
      settings.clearActiveUser()
    }
  }
}
