/*
 * Reads and writes one promotional opt-in flag over HTTP with JSON bodies. The getter posts a
 * fetch request, parses the reply with Gson into the private data classes and turns the first
 * entry's preference into a boolean. The setter posts NOTIFY or DROP. Both build requests through
 * a freshly created factory whose URL host comes from a Studio flag. Errors are logged rather than
 * thrown, and both accessors are marked for worker threads.
 */
package com.google.gct.login2.chime

import com.android.annotations.concurrency.WorkerThread
import com.android.tools.idea.flags.StudioFlags
import com.google.api.client.auth.oauth2.Credential
import com.google.api.client.http.GenericUrl
import com.google.api.client.http.HttpContent
import com.google.api.client.http.HttpRequestFactory
import com.google.api.client.http.HttpTransport
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.http.json.JsonHttpContent
import com.google.api.client.json.gson.GsonFactory
import com.google.gson.Gson
import com.intellij.openapi.diagnostic.thisLogger
import java.io.IOException

private const val FETCH_USER_PREFERENCE_PATH = "v1/fetchuserpreferences"
private const val SET_USER_PREFERENCE_PATH = "v1/setuserpreference"

private const val CHIME_API_KEY = "YOUR_CHIME_API_KEY"
private val FULL_PREFERENCE_KEY = mapOf(
  PREFERENCE_KEY to ANDROID_STUDIO_PREF_KEY,
)

private const val CLIENT_ID = "client_id"
private const val PREFERENCE = "preference"
private const val PREFERENCE_KEY = "preference_key"
private const val PREFERENCE_ENTRY = "preference_entry"
private const val ANDROID_STUDIO_CLIENT_ID = "android_studio"
private const val ANDROID_STUDIO_PREF_KEY = "ANDROID_STUDIO_PROMOTIONAL"
private const val PREFERENCE_NOTIFY = "NOTIFY"
private const val PREFERENCE_DROP = "DROP"

class HttpChimeApi(
  private val transport: HttpTransport = NetHttpTransport(),
  private val credentialFactory: () -> Credential?,
) : ChimeApi {
  /**
   * Rebuilt on every access, so credentialFactory is called once per request; a null credential
   * leaves the request uninitialized.
   */
  private val factory: HttpRequestFactory
    get() = transport.createRequestFactory { credentialFactory()?.initialize(it) }

  @get:WorkerThread
  @set:WorkerThread
  override var optInStatus: Boolean
    get() {
      // Serialized as
      // {"client_id":"android_studio","preference_key":{"preference_key":"ANDROID_STUDIO_PROMOTIONAL"}}.
      val content =
        mapOf(CLIENT_ID to ANDROID_STUDIO_CLIENT_ID, PREFERENCE_KEY to FULL_PREFERENCE_KEY)
      val request = buildPostRequest(path = FETCH_USER_PREFERENCE_PATH, httpContent = content.toJsonContent())
      val response = try {
        request.execute().parseAsString()
      }
      catch (e: IOException) {
        thisLogger().warn("Error while fetching user preference: ${e.message}")
        // A network failure reads as opted out, unlike a reply with no entries, which reads as
        // opted in.
        return false
      }

      val chimeResponse = try {
        // Gson matches fields by name, so the reply must use the camelCase keys of ChimeResponse.
        Gson().fromJson(response, ChimeResponse::class.java)
      }
      catch (e: Exception) {
        thisLogger().warn("Error while parsing response: ${e.message}")
        return false
      }
      // Defaults to opted in when no preference entry is returned.
      return chimeResponse.preferenceResult?.firstOrNull()?.let { it.preference == PREFERENCE_NOTIFY } ?: true
    }
    set(status) {
      // Only NOTIFY reads back as true in the getter, so the two accessors round-trip.
      val preference = if (status) PREFERENCE_NOTIFY else PREFERENCE_DROP
      val content =
        mapOf(
          CLIENT_ID to ANDROID_STUDIO_CLIENT_ID,
          PREFERENCE_ENTRY to listOf(mapOf(PREFERENCE_KEY to FULL_PREFERENCE_KEY, PREFERENCE to preference)),
        )
      val request = buildPostRequest(SET_USER_PREFERENCE_PATH, content.toJsonContent())
      try {
        // The reply body is not read; a failure is only logged, so the caller cannot tell the
        // write failed.
        request.execute().disconnect()
      }
      catch (e: IOException) {
        thisLogger().warn("Error while setting user preference: ${e.message}")
      }
    }

  private fun buildPostRequest(path: String, httpContent: HttpContent) = factory.buildPostRequest(getUrl(path), httpContent)

  private fun getUrl(path: String) =
    GenericUrl("https://${StudioFlags.CHIME_ENDPOINT.get()}/$path").apply { put("key", CHIME_API_KEY) }

  private fun Map<String, Any>.toJsonContent() = JsonHttpContent(GsonFactory.getDefaultInstance(), this)

  /**
   * A null or empty preferenceResult makes the getter return true.
   */
  private data class ChimeResponse(val preferenceResult: List<PreferenceEntry>?)

  /**
   * Only preference is consulted; the other fields are parsed but unused.
   */
  private data class PreferenceEntry(
    val preferenceKey: Map<String, String>?,
    val preference: String?,
    val source: String?,
    val preferenceVersionTimestampUsec: String?,
    val consentState: String?,
  )
}
