/*
 * Prints the current state of the reservation named by reservationName. That name comes from the
 * shared settings rather than this action's args, so consumeArgs takes nothing. run fetches the
 * reservation's flow and prints its current value.
 */
package com.google.services.firebase.directaccess.client.cli.action

import com.google.services.firebase.directaccess.client.cli.DirectAccessCliSettings
import com.google.services.firebase.directaccess.client.cli.ShowUsageException

import io.grpc.Status
import io.grpc.StatusRuntimeException

import java.util.NoSuchElementException

internal class DescribeReservationAction(settings: DirectAccessCliSettings) : DirectAccessAction(settings) {

  override fun consumeArgs() {
    // no additional args
  }

  override fun run() {
    if (reservationName.isEmpty()) {
      throw ShowUsageException("--reservation-name=<reservation name> required to describe a reservation")
    }
    val response = try {
      reservationManager.fetchReservationFlow(reservationName)
    } catch (e: StatusRuntimeException) {
      // A gRPC NOT_FOUND becomes a NoSuchElementException naming the reservation, and any other
      // status is rethrown unchanged.
      when (e.status.code) {
        Status.NOT_FOUND.code -> throw NoSuchElementException("Could not find reservation with name $reservationName")
        else -> throw e
      }
    }
    outputStream.println(response.value)
  }

  companion object {

    fun register(map: MutableMap<String, (DirectAccessCliSettings) -> DirectAccessAction>) {
      map.put("describe") { settings: DirectAccessCliSettings -> DescribeReservationAction(settings) }
    }
  }
}
