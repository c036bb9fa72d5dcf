/*
 * Declares the connection manager contract and a builder function that fills in default daemon and
 * stream-opener factories before creating ConnectionManagerImpl. It also adds a helper that
 * reduces a device list to its serial numbers.
 */
package com.google.services.firebase.directaccess.client

import com.android.adblib.AdbSession
import com.android.adblib.ConnectedDevice
import com.android.adblib.serialNumber
import com.google.services.firebase.directaccess.client.device.remote.service.adb.forwardingdaemon.ForwardingDaemon
import com.google.services.firebase.directaccess.client.device.remote.service.adb.forwardingdaemon.StreamOpener
import com.google.services.firebase.directaccess.client.model.DeviceSessionName
import io.grpc.Channel
import kotlinx.coroutines.CoroutineScope

/** The connections of the local adb server to remote devices. */
interface DirectAccessConnectionManager {
  /** Open connections by the local port of their daemon. */
  val connections: MutableMap<Int, DirectAccessConnection>

  fun create(reservationName: String): DirectAccessConnection
}

/**
 * If no factory is passed, the default daemon reuses this adbSession. The default stream opener
 * uses the outer scope, the given gRPC channel and TokenCallCredentials, so its calls carry a
 * bearer token taken from oAuthTokenFetcher.
 */
fun DirectAccessConnectionManager(
  scope: CoroutineScope,
  adbSession: AdbSession,
  oAuthTokenFetcher: () -> String?,
  channel: Channel,
  reservationManager: DirectAccessReservationManager,
  forwardingDaemonFactory:
  ((StreamOpener, CoroutineScope) -> ForwardingDaemon)? = null,
  directAccessStreamOpenerFactory: ((DeviceSessionName) -> StreamOpener)? = null
): DirectAccessConnectionManager =
  ConnectionManagerImpl(
    scope,
        adbSession,
        reservationManager,
        forwardingDaemonFactory
          ?: { streamOpener, daemonScope ->
            ForwardingDaemon(streamOpener, daemonScope, adbSession)
          },
        directAccessStreamOpenerFactory
          ?: { sessionName ->
            DirectAccessServiceStreamOpener2(scope, TokenCallCredentials(oAuthTokenFetcher), channel, sessionName)
          }
  )

/**
 * Duplicate serials collapse into one entry, and an empty list gives an empty set.
 */
fun List<ConnectedDevice>.toSerialNumberSet(): Set<String> =
  this.map { it.serialNumber }.toSet()
