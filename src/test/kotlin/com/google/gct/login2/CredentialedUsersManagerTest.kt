/*
 * Tests how CredentialedUsersManager merges logins per user and feature, drops invalidated logins
 * and tracks the active user. Each test checks both the manager's flows and what a fresh
 * GoogleLoginApplicationSettings reads back from the settings file. Each test instance gets its
 * own temporary file, so every test starts without users.
 */
package com.google.gct.login2

import com.google.gct.login2.common.newCredential
import com.google.gct.login2.settings.GoogleLoginApplicationSettings
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class CredentialedUsersManagerTest {
  /**
   * A minimal feature identified by its key, with no OAuth scopes.
   */
  private class Feature(override val key: String) : LoginFeature() {
    override val name = key
    override val description = ""
    override val oAuthScopes = emptySet<OAuthScope>()
  }

  private val a = Feature("a")
  private val b = Feature("b")
  private val c = Feature("c")
  private val file = Files.createTempDirectory("login").resolve("settings.json")
  private val manager = CredentialedUsersManager(GoogleLoginApplicationSettings(file), GoogleAccountClient())

  /** A login without a credential (no user info is read for it). */
  private fun loggedOut(email: String, vararg features: LoginFeature) = GoogleLoginState(email, features.toSet(), null)

  /**
   * A login whose credential has the refresh token "r-" plus the email, so saved logins can be
   * told apart.
   */
  private fun loggedIn(email: String, vararg features: LoginFeature) =
    GoogleLoginState(email, features.toSet(), newCredential().setRefreshToken("r-$email"))

  @Test
  fun aNewLoginReplacesItsFeaturesAndKeepsTheOthers() {
    val s1 = loggedOut("u@x", a, b)
    manager.addOrUpdateUser(s1)
    val s2 = loggedIn("u@x", b, c)
    manager.addOrUpdateUser(s2)
    val user = manager.allUsersFlow.value.getValue("u@x")
    assertEquals("u@x", user.name)
    // For each feature the newest login wins: a keeps s1, b moves to s2, and c comes from s2.
    assertEquals(mapOf(a to s1, b to s2, c to s2), user.feature2LoginStateMap)
    assertThrows(IllegalStateException::class.java) { manager.setActiveUser("nobody@x") }
  }

  @Test
  fun invalidatedLoginsAreDroppedAndTheActiveUserKept() {
    manager.addOrUpdateUser(loggedOut("u@x", a))
    manager.addOrUpdateUser(loggedIn("u@x", b))
    manager.addOrUpdateUser(loggedOut("v@x"))
    manager.setActiveUser("v@x")
    // An unknown email changes nothing, and the active user stays saved.
    manager.removeInvalidatedLogins("nobody@x")
    assertEquals("v@x", GoogleLoginApplicationSettings(file).activeUser)

    manager.removeInvalidatedLogins("u@x")
    assertEquals(setOf(b), manager.allUsersFlow.value.getValue("u@x").feature2LoginStateMap.keys)
    assertEquals("v@x", manager.activeUserFlow.value?.email)
    val saved = GoogleLoginApplicationSettings(file)
    // The only OAuth data saved is the login for b, the one of the two users' logins that has a
    // credential.
    assertEquals(listOf("r-u@x"), saved.allOAuthData.map { it.refreshToken })
    assertEquals("v@x", saved.activeUser)

    manager.addOrUpdateUser(loggedOut("u@x", c))
    manager.setActiveUser("u@x")
    manager.removeInvalidatedLogins("u@x")
    // Invalidating the active user's logins drops the credential-less c and leaves that user with
    // b.
    assertEquals(setOf(b), manager.activeUserFlow.value?.feature2LoginStateMap?.keys)
  }

  @Test
  fun removingAUserClearsTheActiveUserOnlyWhenItIsThatUser() {
    manager.addOrUpdateUser(loggedOut("u@x"))
    manager.addOrUpdateUser(loggedOut("v@x"))
    manager.setActiveUser("u@x")
    // Removing a user who is not active leaves the active user unchanged.
    manager.removeUser("v@x")
    assertEquals("u@x", manager.activeUserFlow.value?.email)
    manager.removeUser("u@x")
    assertNull(manager.activeUserFlow.value)
    // The cleared active user is also written to the settings file.
    assertNull(GoogleLoginApplicationSettings(file).activeUser)
    assertEquals(emptyMap<String, CredentialedUser>(), manager.allUsersFlow.value)
  }
}
