package com.google.services.firebase.directaccess.client

import com.android.adblib.AdbSession
import com.google.cloud.devicestreaming.v1.DeviceSession
import com.google.services.firebase.directaccess.client.cli.action.ConnectAction
import com.google.services.firebase.directaccess.client.device.remote.service.adb.forwardingdaemon.ForwardingDaemon
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

/** Round-trip latencies of a connection in ms. */
data class DirectAccessConnectionMetrics(val maxLatencyMs: Int = 0, val p50LatencyMs: Int = 0, val p90LatencyMs: Int = 0)

/** Makes the device of one reservation a device of the local adb server. */
class DirectAccessConnection(
  private val reservationManager: DirectAccessReservationManager,
  private val reservationName: String,
  adbSession: AdbSession,
  val scope: CoroutineScope,
  private val daemonFactory: (DirectAccessConnection) -> ForwardingDaemon,
) {
  sealed class State

  object Idle : State()

  /** The reservation is known; the daemon is built in this state. */
  open class RemoteState(val reservation: DeviceSession) : State()

  class Connected(reservation: DeviceSession, val serialNumber: String) : RemoteState(reservation)

  class Disconnected(val reason: StateReason) : State()

  enum class StateReason { USER_INITIATED, RESERVATION_ENDED, DEVICE_DISCONNECTED }

  private val _state = MutableStateFlow<State>(Idle)
  val state: StateFlow<State> = _state

  private var daemon: ForwardingDaemon? = null
  private val closing = AtomicBoolean()
  private val latencyCollector = DirectAccessConnectionLatencyCollector(scope)

  /** The adb serial of the remote device once connected. */
  val serialNumber: String?
    get() = (state.value as? Connected)?.serialNumber

  val metrics: DirectAccessConnectionMetrics
    get() = latencyCollector.getLatencyMetrics()

  internal suspend fun runSession(action: ConnectAction) {
    _state.value = RemoteState(reservationManager.fetchReservationFlow(reservationName).value)
    val daemon = daemonFactory(this).also { daemon = it }
    latencyCollector.forwardingDaemon = daemon
    daemon.start()
    _state.value = Connected((state.value as RemoteState).reservation, daemon.serialNumber)
    action.printWithVerboseCheck("Connected to $reservationName as ${daemon.serialNumber}")
  }

  /** Registers the connection with [manager] while it is connected and closes it when either end goes. */
  suspend fun monitorConnection(manager: DirectAccessConnectionManager) {
    val connected = state.first { it is Connected || it is Disconnected } as? Connected ?: return
    val port = connected.serialNumber.substringAfterLast(':').toInt()
    manager.connections[port] = this
    try {
      val reason = merge(
        reservationManager.fetchReservationFlow(reservationName).filter { it.state.isClosed }
          .map { StateReason.RESERVATION_ENDED },
        // The stream ends as soon as the reservation does, but the reservation's state is polled: wait
        // a poll longer, so that an ended reservation is told apart from a lost device.
        daemon!!.isClosed.filter { it }.map { delay(2000); StateReason.DEVICE_DISCONNECTED },
        state.filterIsInstance<Disconnected>().map { it.reason },
      ).first()
      closeConnection(reason)
    } finally {
      manager.connections.remove(port)
    }
  }

  fun closeConnection(reason: StateReason) {
    if (closing.getAndSet(true)) return
    // The daemon is closed first, so that adb has let the device go once the connection reads as closed.
    daemon?.close()
    _state.value = Disconnected(reason)
    logger.info("Disconnected from $reservationName ($reason), latency: $metrics")
  }

  suspend fun awaitDisconnect() {
    state.first { it is Disconnected }
  }

  /** Closes the daemon; [monitorConnection] then tells why and closes the connection. */
  fun close() {
    daemon?.close()
  }

  private companion object {
    val logger: Logger = Logger.getLogger(DirectAccessConnection::class.qualifiedName)
  }
}
