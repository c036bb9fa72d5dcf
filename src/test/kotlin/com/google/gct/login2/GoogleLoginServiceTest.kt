/*
 * Tests GoogleLoginService from sign-in to logout: adding and activating a user, a refused
 * sign-in, switching users, dropping a login whose refresh fails, logging out, and what a new
 * service instance loads from the saved settings. Each test first logs all users out so that it
 * starts empty. The names and refusals it checks depend on the accounts that the sign-in server of
 * the test setup knows.
 */
package com.google.gct.login2

import com.google.api.client.auth.oauth2.TokenResponseException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class GoogleLoginServiceTest {
  private val feature = LoginTestSupport.feature

  /**
   * Signs in with a preselected email and blocks for up to 30 seconds.
   */
  private fun GoogleLoginService.signIn(email: String, features: Set<LoginFeature> = emptySet()) =
    logInAsync(preselectedUser = PreferredUser.User(email), features = features).get(30, SECONDS)

  @Test
  fun signInAddsTheUserWithNameAndPictureAndMakesItActiveButARefusalCancels() {
    val service = GoogleLoginService().apply { logOutAllUsers() }
    val completed = CountDownLatch(1)
    // The third argument runs when the sign-in completes and counts the latch down.
    val user = service.logInAsync(feature.oAuthScopes, PreferredUser.User("bob@example.com"), completed::countDown, null, setOf(feature))
      .get(30, SECONDS)
    assertEquals("Bob", user.name)
    assertNotNull(user.picture)
    assertEquals(user, service.activeUserFlow.value)
    assertTrue(completed.await(10, SECONDS))
    assertTrue(service.oAuthToken(feature).isNotEmpty())

    // This email's sign-in is refused: the future fails with RequestCancelledException as its
    // cause, and no user is added.
    val e = assertThrows(ExecutionException::class.java) { service.signIn("mallory@example.com") }
    assertTrue(e.cause is RequestCancelledException)
    assertEquals(setOf("bob@example.com"), service.allUsersFlow.value.keys)
  }

  @Test
  fun usersAreSwitchedDroppedAndRemovedAndKeptAcrossARestart() {
    val service = GoogleLoginService().apply { logOutAllUsers() }
    service.signIn("alice@example.com", setOf(feature))
    service.signIn("bob@example.com")
    service.switchUser("alice@example.com")

    // A new instance reads the saved users and the saved active user, as after a restart.
    val restarted = GoogleLoginService()
    assertEquals(mapOf("alice@example.com" to "Alice", "bob@example.com" to "Bob"), restarted.allUsersFlow.value.mapValues { it.value.name })
    val alice = restarted.activeUserFlow.value!!
    assertEquals("alice@example.com", alice.email)
    assertTrue(alice.isLoggedIn(feature))

    // Google refuses the refresh token: that login is dropped, and alice had no other one to keep.
    alice.feature2LoginStateMap.getValue(feature).credential!!.apply { refreshToken = "revoked"; expirationTimeMilliseconds = 0 }
    // Refreshing with the revoked token throws, and the feature's login is dropped.
    assertThrows(TokenResponseException::class.java) { restarted.oAuthToken(feature) }
    assertFalse(restarted.activeUserFlow.value!!.isLoggedIn(feature))
    // The drop is saved: a fresh instance no longer has the user whose only login that was.
    assertEquals(setOf("bob@example.com"), GoogleLoginService().allUsersFlow.value.keys)

    restarted.logOut("bob@example.com")
    assertEquals(setOf("alice@example.com"), restarted.allUsersFlow.value.keys)
    // Logging out a user who is not active keeps the active user.
    assertEquals("alice@example.com", restarted.activeUserFlow.value?.email)
    restarted.logOutAllUsers()
    assertNull(restarted.activeUserFlow.value)
    // logOutAllUsers also clears what is saved, so a fresh instance finds no users.
    assertTrue(GoogleLoginService().allUsersFlow.value.isEmpty())
  }
}
