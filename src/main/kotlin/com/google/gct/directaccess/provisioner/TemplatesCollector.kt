/*
 * Rebuilds the plugin's template list from each device selection list, with one template per
 * selected device in selection order. It then matches the templates against freshly refreshed
 * reservations.
 */
package com.google.gct.directaccess.provisioner

import com.google.gct.directaccess.getDirectAccessCloudProjectManager
import kotlinx.coroutines.flow.FlowCollector

internal class TemplatesCollector (
  private val plugin: DirectAccessDeviceProvisionerPlugin
) : FlowCollector<List<DeviceSelection>>
{
  override suspend fun emit(deviceSelectionList: List<DeviceSelection>) {
    var value: List<DirectAccessDeviceTemplate>
    var newValue: List<DirectAccessDeviceTemplate>
    val templates = plugin._templates
    // If another writer changed the templates in the meantime, the loop retries from the latest
    // value so that no update is lost.
    do {
      value = templates.value
      val existingDeviceInfoMap = value.groupBy { it.deviceInfo }
      val selectedDeviceList =
        deviceSelectionList.filter { it.isSelected }.map { it.deviceInfo }
      newValue = selectedDeviceList.map { deviceInfo ->
        existingDeviceInfoMap[deviceInfo]?.firstOrNull() ?:
        plugin.cachedTemplatesMap.computeIfAbsent(deviceInfo.key, NewTemplateFunction(plugin, deviceInfo))
      }
    } while (!templates.compareAndSet(value, newValue))

    // Without a cloud project manager, reservations fall back to an empty list.
    val (reservations, _) =
      getDirectAccessCloudProjectManager(plugin.project)?.reservationListFlowWithException?.refresh() ?: Pair(null, null)
    plugin.matchReservations(newValue, reservations ?: emptyList())
  }
}
