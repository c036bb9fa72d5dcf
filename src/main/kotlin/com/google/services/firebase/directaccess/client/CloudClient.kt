package com.google.services.firebase.directaccess.client

import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.testing.Testing
import com.google.services.firebase.directaccess.client.api.AndroidModel
import com.google.services.firebase.directaccess.client.api.PerAndroidVersionInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** The device catalogue of the Testing API, read with the bearer token of [tokenFetcher]. */
class CloudClient(private val tokenFetcher: () -> String, private val apiKey: String) {
  private val errors = MutableSharedFlow<Throwable>(extraBufferCapacity = 16)

  /** The failures of the calls; each call that fails gives an empty result. */
  val errorFlow: Flow<Throwable> = errors

  /** Each catalogue model paired with each of its Android versions. */
  fun getAvailableDevices(endpoint: String, cloudProject: String?): List<Pair<AndroidModel, PerAndroidVersionInfo>> =
    try {
      val initializer = HttpRequestInitializer { request ->
        request.headers.authorization = "Bearer ${tokenFetcher()}"
        cloudProject?.let { request.headers.set(GOOGLE_USER_PROJECT_KEY, it) }
      }
      Testing.Builder(NetHttpTransport(), GsonFactory.getDefaultInstance(), initializer)
        .setRootUrl(endpoint)
        .setApplicationName("Direct Access")
        .build()
        .testEnvironmentCatalog()
        .get("ANDROID")
        .setProjectId(cloudProject)
        .setKey(apiKey)
        .execute()
        .androidDeviceCatalog
        ?.models
        .orEmpty()
        .flatMap { model -> model.perVersionInfo.orEmpty().map { model to it } }
    }
    catch (e: Exception) {
      errors.tryEmit(e)
      emptyList()
    }
}
