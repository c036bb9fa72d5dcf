package com.google.gct.directaccess

import com.android.tools.idea.flags.StudioFlags
import com.google.gct.login2.LoginFeature
import com.google.services.firebase.FirebaseLoginFeature
import com.google.services.firebase.directaccess.client.CloudClient
import com.google.services.firebase.directaccess.client.api.AndroidModel
import com.google.services.firebase.directaccess.client.api.PerAndroidVersionInfo
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.BuildNumber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Service
class CloudClientService(scope: CoroutineScope) {

  private val defaultClient =
    CloudClient(
      { getToken() },
      "YOUR_API_KEY",
    )

  internal var overrideClientForTest: CloudClient? = null
  /**
   * Read on every access, so an override set later takes effect for subsequent calls.
   */
  val client: CloudClient
    get() = overrideClientForTest ?: defaultClient

  private fun getToken(): String {
    val loginFeature = LoginFeature.feature(FirebaseLoginFeature::class.java)
    return loginFeature.oAuthToken()
  }

  init {
    // Runs during construction, while overrideClientForTest is still null, so only defaultClient's
    // errors are logged.
    scope.launch {
      client.errorFlow.collect { error ->
        Logger.getInstance(CloudClientService::class.java).warn("$error")
      }
    }
  }

  /**
   * Gets the available devices on an endpoint, if the user has access.
   *
   * @param endpoint The endpoint to access.
   * @param cloudProject The cloud project id to use, or null.
   */
  fun getAvailableDevices(
    endpoint: String,
    cloudProject: String?,
  ): List<Pair<AndroidModel, PerAndroidVersionInfo>> =
    client
      .getAvailableDevices(endpoint, cloudProject)
      .filter {
        val (deviceInfo, _) = it

        // Lab devices are only offered when the flag allows them; an unaccepted EULA alone
        // does not deny access.
        val accessDeniedReasons = deviceInfo.accessDeniedReasons ?: emptyList()
        // Only a device with no deny reasons, or whose single reason is EULA_NOT_ACCEPTED, passes.
        // EULA_NOT_ACCEPTED together with any other reason still excludes it. A null list counts
        // as empty.
        (StudioFlags.SHOW_OEM_LAB_DEVICES.get() || deviceInfo.labInfo == null) &&
          (accessDeniedReasons.isEmpty() ||
            accessDeniedReasons.singleOrNull() == "EULA_NOT_ACCEPTED")
      }
      .filter {
        val (_, androidVersionInfo) = it
        // When no minimum build is parsed, the null branch keeps the device.
        val build =
          BuildNumber.fromString(androidVersionInfo.directAccessVersionInfo?.minimumAndroidStudioVersion)

        // Hide devices that require a newer Android Studio build than the running one.
        if (build != null) {
          build <= ApplicationInfo.getInstance().build
        }
        else true
      }

  companion object {
    fun instance(): CloudClientService = service<CloudClientService>()
  }
}
