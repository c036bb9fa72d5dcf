/*
 * Runs a reservation subcommand. consumeArgs picks a factory from ARGS_TO_ACTION through
 * firstArgToAction, builds the subcommand with the same settings and lets it parse its own flags.
 * run then hands off to that subcommand, so consumeArgs must be called first.
 */
package com.google.services.firebase.directaccess.client.cli.action

import com.google.common.annotations.VisibleForTesting
import com.google.services.firebase.directaccess.client.cli.DirectAccessCliSettings
import com.google.services.firebase.directaccess.client.cli.firstArgToAction

class ReservationAction(settings: DirectAccessCliSettings) : DirectAccessAction(settings) {

  @VisibleForTesting
  var action: DirectAccessAction? = null

  override fun run() {
    // Does nothing before consumeArgs.
    action?.run()
  }

  override fun consumeArgs() {
    // The chosen subcommand parses its own arguments at once, so its flags are read here.
    action = args.firstArgToAction(ARGS_TO_ACTION).invoke(settings).apply { consumeArgs() }
  }

  companion object {

    /**
     * Each register call adds one entry under its command word; for example, ListReservationAction
     * stores "list".
     */
    @VisibleForTesting
    val ARGS_TO_ACTION: Map<String, (DirectAccessCliSettings) -> DirectAccessAction> =
        mutableMapOf<String, (DirectAccessCliSettings) -> DirectAccessAction>().apply {
          CreateReservationAction.register(this)
          ListReservationAction.register(this)
          DescribeReservationAction.register(this)
          ExtendReservationAction.register(this)
          CancelReservationAction.register(this)
        }

    fun register(map: MutableMap<String, (DirectAccessCliSettings) -> DirectAccessAction>) {
      map["reservation"] = ::ReservationAction
    }
  }
}
