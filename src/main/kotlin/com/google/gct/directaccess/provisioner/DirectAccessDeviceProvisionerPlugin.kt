package com.google.gct.directaccess.provisioner

import com.google.cloud.devicestreaming.v1.DeviceSession
import com.google.gct.directaccess.getDirectAccessCloudProjectManager
import com.google.services.firebase.directaccess.client.isClosed
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** Offers a device template for each catalogue device that the user selects, with its reservations. */
class DirectAccessDeviceProvisionerPlugin(val scope: CoroutineScope, val project: Project) {
  /** The catalogue's devices, each selected or not, as the user picks them. */
  val deviceSelections = MutableStateFlow<List<DeviceSelection>>(emptyList())

  /** The reserved devices that the plugin provides. */
  val _devices = MutableStateFlow<List<DeviceSession>>(emptyList())

  /** A template per selected device, in selection order. */
  val _templates = MutableStateFlow<List<DirectAccessDeviceTemplate>>(emptyList())

  /** Every template made, by [DeviceInfo.key], so that a reselected device gets its template back. */
  val cachedTemplatesMap = ConcurrentHashMap<String, DirectAccessDeviceTemplate>()

  /** The project's reservations as last listed; null while they could not be listed. */
  val reservationsFlow: Flow<List<DeviceSession>?> = flow {
    val listFlow = getDirectAccessCloudProjectManager(project)?.reservationListFlowWithException
    if (listFlow == null) emit(null) else emitAll(listFlow.flow.map { it.first })
  }

  init {
    scope.launch { deviceSelections.collect(TemplatesCollector(this@DirectAccessDeviceProvisionerPlugin)) }
  }

  /** Gives each template the open reservations of its device model and version. */
  fun matchReservations(templates: List<DirectAccessDeviceTemplate>, reservations: List<DeviceSession>) {
    val open = reservations.filterNot { it.state.isClosed }
    for (template in templates) {
      val info = template.deviceInfo
      template.reservations.value = open.filter {
        it.androidDevice.androidModelId == info.modelId && it.androidDevice.androidVersionId == info.versionId
      }
    }
  }
}
