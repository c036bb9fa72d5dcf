/*
 * Finds or creates a device reservation for a model and API level and prints the result.
 * consumeArgs reads --model and --api through retainAll, returning true only for those two keys.
 * run checks both values, then calls findOrCreateReservation on the reservation manager and prints
 * the first component of what it returns.
 */
package com.google.services.firebase.directaccess.client.cli.action

import com.google.services.firebase.directaccess.client.cli.DirectAccessCliSettings
import com.google.services.firebase.directaccess.client.cli.ShowUsageException
import com.google.services.firebase.directaccess.client.cli.retainAll
import com.google.services.firebase.directaccess.client.findOrCreateReservation

internal class CreateReservationAction(settings: DirectAccessCliSettings) : DirectAccessAction(settings) {

  private var model: String = ""
  private var apiLevel: String = ""

  override fun run() {
    // An empty string stands for a missing flag, so an explicit empty value such as --model= is
    // rejected in the same way as an absent one.
    if (model.isEmpty() || apiLevel.isEmpty()) {
      throw ShowUsageException("--model=<model> and --api=<api> required to create a reservation")
    }
    val reservation = reservationManager.findOrCreateReservation(model, apiLevel)
    outputStream.println(reservation.first)
  }

  override fun consumeArgs() {
    args.retainAll {
      when {
        it.key == "--model" -> {
          model = it.value
          true
        }
        it.key == "--api" -> {
          apiLevel = it.value
          true
        }
        else -> false
      }
    }
  }

  companion object {

    fun register(map: MutableMap<String, (DirectAccessCliSettings) -> DirectAccessAction>) {
      map.put("create") { settings: DirectAccessCliSettings -> CreateReservationAction(settings) }
    }
  }
}
