/*
 * Implements the "cancel" CLI action: consumeArgs picks up the optional --with-grace-period flag,
 * then run cancels the named reservation through the reservation manager.
 */
package com.google.services.firebase.directaccess.client.cli.action

import com.google.services.firebase.directaccess.client.cli.DirectAccessCliSettings
import com.google.services.firebase.directaccess.client.cli.ShowUsageException
import com.google.services.firebase.directaccess.client.cli.retainAll

internal class CancelReservationAction(
  settings: DirectAccessCliSettings
) : DirectAccessAction(settings) {
  override fun consumeArgs() {
    args.retainAll {
      when (it.key) {
        "--with-grace-period" -> true.also { withGracePeriod = true }
        else -> false
      }
    }
  }

  /**
   * Stays false unless consumeArgs saw --with-grace-period, so consumeArgs must run before run for
   * the flag to apply.
   */
  private var withGracePeriod = false

  override fun run() {
    // An empty name means --reservation-name was not supplied.
    if (reservationName.isEmpty()) {
      throw ShowUsageException("--reservation-name=<reservation name> required to cancel a reservation")
    }

    reservationManager.cancelReservation(reservationName, withGracePeriod)
  }

  companion object {
    fun register(map: MutableMap<String, (DirectAccessCliSettings) -> DirectAccessAction>) {
      map["cancel"] = { settings -> CancelReservationAction(settings) }
    }
  }
}
