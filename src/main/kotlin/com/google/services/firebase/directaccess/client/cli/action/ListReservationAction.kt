/*
 * Prints the reservation manager's reservations, one per line, as names or as whole objects.
 * consumeArgs sets the two flags that run reads, so it must run first for them to take effect.
 */
package com.google.services.firebase.directaccess.client.cli.action

import com.google.services.firebase.directaccess.client.cli.DirectAccessCliSettings
import com.google.services.firebase.directaccess.client.cli.retainAll
import com.google.services.firebase.directaccess.client.isClosed

/** List reservations. */
class ListReservationAction(settings: DirectAccessCliSettings) : DirectAccessAction(settings) {

  private var describe = false
  private var all = false

  override fun run() {
    // Without --all, reservations whose state reports isClosed are skipped.
    reservationManager.listReservations().filter { all || !it.state.isClosed }.forEach {
      val toPrint = if (describe) it else it.name
      outputStream.println(toPrint)
    }
  }

  override fun consumeArgs() {
    // The predicate returns true only for the two flags handled here.
    args.retainAll { entry ->
      when (entry.key) {
        "--describe" -> {
          describe = true
          true
        }
        "--all" -> {
          all = true
          true
        }
        else -> false
      }
    }
  }

  companion object {
    fun register(map: MutableMap<String, (DirectAccessCliSettings) -> DirectAccessAction>) {
      // Maps the command word "list" to this constructor.
      map["list"] = ::ListReservationAction
    }
  }
}
