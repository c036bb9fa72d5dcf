/*
 * Keeps the signed-in users' refresh data and the active user in one JSON file, which is read once
 * at construction. Every change goes through write, which updates the in-memory State and rewrites
 * the whole file under the same lock that readers take.
 */
package com.google.gct.login2.settings

import com.google.gct.login2.common.OAuthDataStore
import com.google.gson.Gson
import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path

/** The signed-in users' OAuth data and the active user, kept in a small JSON file of the IDE's options. */
class GoogleLoginApplicationSettings(
  private val file: Path = Path.of(PathManager.getConfigPath(), "options", "googleLogin.json"),
) {
  private class State(var activeUser: String? = null, val oAuthData: MutableMap<String, List<OAuthDataStore>> = mutableMapOf())

  private val gson = Gson()
  /**
   * A missing file starts an empty state. Edits made to the file after this read are overwritten
   * by the next write.
   */
  private val state = if (Files.exists(file)) gson.fromJson(Files.readString(file), State::class.java) else State()

  val activeUser: String?
    get() = synchronized(this) { state.activeUser }

  /** The stored sign-ins of every user. */
  val allOAuthData: List<OAuthDataStore>
    get() = synchronized(this) { state.oAuthData.values.flatten() }

  fun saveActiveUser(email: String) = write { state.activeUser = email }

  fun clearActiveUser() = write { state.activeUser = null }

  fun clearActiveUserIfApplicable(email: String) = write { if (state.activeUser == email) state.activeUser = null }

  /**
   * Replaces the whole stored list for email; an empty list still keeps the key.
   */
  fun saveAllOAuthDataByUser(email: String, data: List<OAuthDataStore>) = write { state.oAuthData[email] = data }

  fun clearStoredOAuthData(email: String) = write { state.oAuthData.remove(email) }

  fun clearAllStoredOAuthData() = write { state.oAuthData.clear() }

  /**
   * The lock covers both the change and the file write, so no other change can interleave with a
   * write.
   */
  private fun write(change: () -> Unit) = synchronized(this) {
    change()
    Files.createDirectories(file.parent)
    Files.writeString(file, gson.toJson(state))
  }
}
