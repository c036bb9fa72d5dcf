/*
 * Builds one Direct Access reservation source for each IDE project that has a Cloud project id.
 * The factory asks for the service only when that id exists, and the service's `!!` depends on
 * this. The service connects a DirectAccessReservationManager to a gRPC channel for the flagged
 * endpoint and gives it a token supplier that asks the Firebase login feature. ReservationListFlow
 * keeps the outcome of the last listing: callers run refresh to list again, and collectors of flow
 * see each new pair.
 */
package com.google.gct.directaccess

import com.android.tools.idea.flags.StudioFlags
import com.google.cloud.devicestreaming.v1.DeviceSession
import com.google.gct.login2.LoginFeature
import com.google.services.firebase.FirebaseLoginFeature
import com.google.services.firebase.directaccess.client.DirectAccessReservationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import io.grpc.ManagedChannelBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/** The Direct Access reservations of the project's Cloud project, null when it has none. */
fun getDirectAccessCloudProjectManager(project: Project): DirectAccessCloudProjectManager? =
  project.cloudProjectId?.let { project.getService(DirectAccessCloudProjectManager::class.java) }

@Service
class DirectAccessCloudProjectManager(project: Project, scope: CoroutineScope) {
  /**
   * Built once, when the service is first created, so the endpoint flag is read at that moment
   * only.
   */
  val reservationListFlowWithException =
    ReservationListFlow(
      DirectAccessReservationManager(
        project.cloudProjectId!!,
        scope,
        true,
        ManagedChannelBuilder.forTarget(StudioFlags.DIRECT_ACCESS_ENDPOINT.get()).build(),
      ) { LoginFeature.feature(FirebaseLoginFeature::class.java).oAuthToken() }
    )
}

/** The latest reservation list, or the failure that listing gave. */
class ReservationListFlow(private val reservationManager: DirectAccessReservationManager) {
  /**
   * Pair(null, null) means nothing has been listed yet; after a failed listing the first is null
   * and the second holds the exception.
   */
  private val state = MutableStateFlow<Pair<List<DeviceSession>?, Throwable?>>(Pair(null, null))
  val flow: StateFlow<Pair<List<DeviceSession>?, Throwable?>> = state

  /** Lists the reservations again. */
  suspend fun refresh(): Pair<List<DeviceSession>?, Throwable?> {
    // The listing runs on the IO dispatcher, so the caller's thread waits only in suspension.
    val result = withContext(Dispatchers.IO) { runCatching { reservationManager.listReservations() } }
    // The state is set before returning, so collectors and the caller get the same pair.
    return Pair(result.getOrNull(), result.exceptionOrNull()).also { state.value = it }
  }
}
