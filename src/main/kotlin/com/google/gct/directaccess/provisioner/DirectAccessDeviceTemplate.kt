package com.google.gct.directaccess.provisioner

import com.google.cloud.devicestreaming.v1.DeviceSession
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A catalogue device: a model in one Android version. */
data class DeviceInfo(val modelId: String, val versionId: String, val name: String) {
  val key: String
    get() = "$modelId/$versionId"
}

data class DeviceSelection(val deviceInfo: DeviceInfo, val isSelected: Boolean)

/** The template of one catalogue device. */
class DirectAccessDeviceTemplate(
  val project: Project,
  private val deviceInfoFlow: StateFlow<DeviceInfo>,
  val devices: StateFlow<List<DeviceSession>>,
  val scope: CoroutineScope,
  /** Whether the project's reservations could be listed. */
  val reservationsAvailable: Flow<Boolean>,
) {
  val deviceInfo: DeviceInfo
    get() = deviceInfoFlow.value

  /** The project's open reservations of this device, as last matched. */
  val reservations = MutableStateFlow<List<DeviceSession>>(emptyList())
}

/** Keeps [flow] at the catalogue's current info of [deviceInfo]'s device. */
internal suspend fun deviceInfoFlow(
  plugin: DirectAccessDeviceProvisionerPlugin,
  flow: MutableStateFlow<DeviceInfo>,
  deviceInfo: DeviceInfo,
) {
  plugin.deviceSelections.collect { selections ->
    selections.firstOrNull { it.deviceInfo.key == deviceInfo.key }?.let { flow.value = it.deviceInfo }
  }
}
