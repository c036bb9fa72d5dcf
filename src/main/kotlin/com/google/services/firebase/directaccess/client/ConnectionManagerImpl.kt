/*
 * Keeps one DirectAccessConnection per reservation name and closes connections whose adb device
 * disappears. Each new connection gets its own supervisor child scope. Its daemon factory looks up
 * the device session name from the connection's remote reservation and builds the daemon in a
 * further child scope. Monitoring of the connection then starts on the connection's scope. A
 * background coroutine compares successive connected-device snapshots from the adb session and
 * closes every connection in `connections` whose serial number dropped out.
 */
package com.google.services.firebase.directaccess.client

import com.android.adblib.AdbSession
import com.android.adblib.connectedDevicesTracker
import com.android.adblib.utils.createChildScope
import com.google.services.firebase.directaccess.client.device.remote.service.adb.forwardingdaemon.ForwardingDaemon
import com.google.services.firebase.directaccess.client.device.remote.service.adb.forwardingdaemon.StreamOpener
import com.google.services.firebase.directaccess.client.model.DeviceSessionName
import com.google.services.firebase.directaccess.client.model.deviceSessionName
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConnectionManagerImpl(
  private val scope: CoroutineScope,
  private val adbSession: AdbSession,
  private val reservationManager: DirectAccessReservationManager,
  private val forwardingDaemonFactory: (StreamOpener, CoroutineScope) -> ForwardingDaemon,
  private val directAccessStreamOpenerFactory: (DeviceSessionName) -> StreamOpener,
) : DirectAccessConnectionManager {
  /**
   * Concurrent because the device watcher iterates the values from its own coroutine.
   */
  override val connections = ConcurrentHashMap<Int, DirectAccessConnection>()

  /**
   * computeIfAbsent keeps a single connection per name even under concurrent create calls. Nothing
   * here removes entries, so later calls with the same name return that same connection.
   */
  private val reservationNameToConnection = ConcurrentHashMap<String, DirectAccessConnection>()

  init {
    // Track connected adb devices and react to devices going away.
    scope.launch {
      var prev = emptySet<String>()
      adbSession.connectedDevicesTracker.connectedDevices.collect { next ->
        val current = next.toSerialNumberSet()
        // Only vanished serials matter. With prev {a, b} and current {b, c}, disconnected is {a},
        // and the new device c is ignored.
        val disconnected = prev - current
        connections.values
          .filter { it.serialNumber in disconnected }
          .forEach { it.close() }
        prev = current
      }
    }
  }

  override fun create(reservationName: String): DirectAccessConnection =
    reservationNameToConnection.computeIfAbsent(reservationName) {
      val connectionScope = scope.createChildScope(isSupervisor = true)
      val connection =
        DirectAccessConnection(
          reservationManager,
          reservationName,
          adbSession,
          connectionScope
        ) {
          // Assumes the connection is in RemoteState when the daemon is built; any other state
          // makes this cast throw.
          forwardingDaemonFactory(
            directAccessStreamOpenerFactory(
              (it.state.value as DirectAccessConnection.RemoteState).reservation.deviceSessionName
            ),
            connectionScope.createChildScope(isSupervisor = true)
          )
        }

      // Runs on the connection's own scope, so a failure there stays inside that supervisor scope.
      connection.scope.launch {
        connection.monitorConnection(this@ConnectionManagerImpl)
      }

      return@computeIfAbsent connection
    }
}
