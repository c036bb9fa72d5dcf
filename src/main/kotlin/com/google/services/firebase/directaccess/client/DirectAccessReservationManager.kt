package com.google.services.firebase.directaccess.client

import com.google.cloud.devicestreaming.v1.DeviceSession
import io.grpc.Channel
import java.time.Duration
import java.time.Instant
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile

/** Reservations (device sessions) of one Cloud project. */
interface DirectAccessReservationManager {
  fun listReservations(): List<DeviceSession>

  fun createReservation(codename: String, api: String): DeviceSession

  /**
   * The reservation, kept current while it is not closed.
   *
   * @throws io.grpc.StatusRuntimeException NOT_FOUND for an unknown name.
   */
  fun fetchReservationFlow(reservationName: String): StateFlow<DeviceSession>

  fun extendReservation(reservationName: String, duration: Duration, extendType: ReservationExtendType)

  /** Ends the reservation at once, or [GRACE_PERIOD_DURATION] from now [withGracePeriod]. */
  fun cancelReservation(reservationName: String, withGracePeriod: Boolean)

  enum class ReservationExtendType {
    /** Moves the expiry later by the duration. */
    EXTEND,
  }
}

const val GOOGLE_USER_PROJECT_KEY = "X-Goog-User-Project"

val GRACE_PERIOD_DURATION: Duration = Duration.ofMinutes(5)

private val logger: Logger
    get() = Logger.getLogger(DirectAccessReservationManager::class.qualifiedName)

/**
 * Returns the name of a matching reservation that is not closed, paired with 0, or creates a new
 * reservation and returns its name paired with the time it was requested.
 */
fun DirectAccessReservationManager.findOrCreateReservation(codename: String, api: String): Pair<String, Long> {
  val existingReservation = listReservations().firstOrNull { reservation ->
    !reservation.state.isClosed &&
      reservation.androidDevice.let { it.androidModelId == codename && it.androidVersionId == api }
  }
  // 0 means no request time, because an existing reservation is reused.
  existingReservation?.let { return Pair(it.name, 0L) }
  // Taken before the create call, so the returned time includes how long the request took.
  val startTime = System.currentTimeMillis()
  return Pair(createReservation(codename, api).name, startTime)
}

val DeviceSession.isActive: Boolean
    get() = state == DeviceSession.SessionState.ACTIVE

/**
 * True once expiry is at most five minutes away or already past; only whole seconds are compared.
 */
internal val StateFlow<DeviceSession>.expiryLessThanGracePeriod
    get() = value.expireTime.seconds <= Instant.now().epochSecond + GRACE_PERIOD_DURATION.seconds

/**
 * Waits until the reservation is active (or already active).
 */
suspend fun StateFlow<DeviceSession>.waitUntilActive() = takeWhile {
  val isActive = it.isActive
  logger.info(if (isActive) "${it.name} is ${it.state}" else "Waiting for ${it.name} to activate...")
  !isActive
}.collect()

/**
 * Suspends while the state is ACTIVE, PENDING or REQUESTED.
 */
suspend fun StateFlow<DeviceSession>.takeWhileNotClosed() = takeWhile { !it.state.isClosed }.collect()

/**
 * Any other state, including ones not listed here, counts as closed.
 */
val DeviceSession.SessionState.isClosed get() = this != DeviceSession.SessionState.ACTIVE && this != DeviceSession.SessionState.PENDING && this !=
  DeviceSession.SessionState.REQUESTED

internal fun DirectAccessReservationManager(
  cloudProjectId: String,
  scope: CoroutineScope,
  isDefaultApiEnabled: Boolean,
  channel: Channel,
  oAuthTokenFetcher: () -> String?
): DirectAccessReservationManager {
  return if (isDefaultApiEnabled) {
    DirectAccessReservationManagerImpl2(cloudProjectId, scope, channel, oAuthTokenFetcher)
  } else {
    DirectAccessReservationManagerImpl(cloudProjectId, scope, channel, oAuthTokenFetcher)
  }
}
