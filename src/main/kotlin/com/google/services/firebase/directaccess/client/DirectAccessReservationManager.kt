package com.google.services.firebase.directaccess.client

import com.google.cloud.devicestreaming.v1.DeviceSession
import java.time.Duration
import kotlinx.coroutines.flow.StateFlow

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
