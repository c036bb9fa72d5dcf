package com.google.services.firebase.directaccess.client.device.remote.service.adb.forwardingdaemon

/** State of the remote device, as shown to the local adb server. */
enum class DeviceState {
  DEVICE,
  RECOVERY,
  RESCUE,
  SIDELOAD,
  UNAUTHORIZED,
  OFFLINE,
}
