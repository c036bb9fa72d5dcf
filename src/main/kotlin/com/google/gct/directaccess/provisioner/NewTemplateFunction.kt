/*
 * Creates a DirectAccessDeviceTemplate on demand and serves as the mapping function for the
 * per-key template cache. Each template gets a child of the plugin scope and its own device info
 * flow, seeded with the constructor's info.
 */
package com.google.gct.directaccess.provisioner

import com.android.tools.idea.concurrency.createChildScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class NewTemplateFunction (
  private val plugin: DirectAccessDeviceProvisionerPlugin,
  private val deviceInfo: DeviceInfo
) : (String) -> DirectAccessDeviceTemplate {

  override fun invoke(key: String): DirectAccessDeviceTemplate {
    val coroutineScope = plugin.scope.createChildScope(true)
    val deviceInfoFlow = MutableStateFlow(deviceInfo)
    // Keeps the template's device info flow up to date for as long as the template scope lives.
    coroutineScope.launch {
      // Qualified so the top-level function is called, not the local flow of the same name.
      com.google.gct.directaccess.provisioner.deviceInfoFlow(plugin, deviceInfoFlow, deviceInfo)
    }
    return DirectAccessDeviceTemplate(
      plugin.project,
      deviceInfoFlow,
      plugin._devices,
      coroutineScope,
      ReservationsFlow(plugin.reservationsFlow))
  }
}
