/*
 * Extends a named reservation by a number of minutes and reports the new expiry. consumeArgs reads
 * --duration. run validates the duration, records the current expire time from the reservation's
 * StateFlow and asks the manager to extend the reservation. It then launches a coroutine in the
 * shared scope that waits up to 5000 ms for the flow to show a different expire time. The calling
 * thread blocks on that job, so run returns only after a success or failure message has been
 * printed.
 */
package com.google.services.firebase.directaccess.client.cli.action

import com.google.cloud.devicestreaming.v1.DeviceSession
import com.google.protobuf.Timestamp
import com.google.services.firebase.directaccess.client.DirectAccessReservationManager
import com.google.services.firebase.directaccess.client.cli.DirectAccessCliSettings
import com.google.services.firebase.directaccess.client.cli.ShowUsageException
import com.google.services.firebase.directaccess.client.cli.getFormattedTime
import com.google.services.firebase.directaccess.client.cli.retainAll

import java.time.Duration

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

internal class ExtendReservationAction(settings: DirectAccessCliSettings) : DirectAccessAction(settings) {

  private var duration: String = ""

  override fun consumeArgs() {
    args.retainAll {
      when (it.key) {
        "--duration" -> {
          duration = it.value
          true
        }

        else -> false
      }
    }
  }

  override fun run() {
    if (reservationName.isEmpty() || duration.isEmpty()) {
      throw ShowUsageException("--reservation-name=<reservation name> and --duration=<minutes> required to extend a reservation")
    }
    // Non-numeric input such as 10m fails here, while 0 passes the check below and is sent as a
    // zero-minute extension.
    val durationLong = duration.toLongOrNull() ?: throw IllegalArgumentException("--duration has to be an integer value")
    if (durationLong < 0) {
      throw IllegalArgumentException("--duration cannot be negative")
    }

    val reservationFlow = reservationManager.fetchReservationFlow(reservationName)
    // This value is captured before the extend call, so the later comparison can detect the change
    // that call causes.
    val originalExpiryTime = reservationFlow.getExpireTime()
    reservationManager.extendReservation(reservationName, Duration.ofMinutes(durationLong), DirectAccessReservationManager.ReservationExtendType.EXTEND)
    val job = scope.launch {
      try {
        // Wait until the reservation reports an expire time different from the original one
        withTimeout(5000) {
          reservationFlow.first { it.expireTime != originalExpiryTime }
        }
        // Reads the flow's current value again, which may already be newer than the value that
        // satisfied first.
        val expireTime = reservationFlow.getExpireTime()
        outputStream.println("Reservation extended. New expire time: ${getFormattedTime(expireTime)}")
      } catch (e: TimeoutCancellationException) {
        outputStream.println("Could not extend reservation")
      }
    }
    runBlocking {
      job.join()
    }
  }

  private fun StateFlow<DeviceSession>.getExpireTime(): Timestamp = this.value.expireTime

  companion object {

    fun register(map: MutableMap<String, (DirectAccessCliSettings) -> DirectAccessAction>) {
      map.put("extend") { settings: DirectAccessCliSettings -> ExtendReservationAction(settings) }
    }
  }
}
