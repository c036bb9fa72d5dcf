/*
 * Routes the connection subcommand to a nested action. consumeArgs uses args to pick a factory
 * from ARGS_TO_ACTION, builds that action with the same settings and lets it consume its own
 * arguments, and run then delegates to it.
 */
package com.google.services.firebase.directaccess.client.cli.action

import com.google.common.annotations.VisibleForTesting
import com.google.services.firebase.directaccess.client.cli.DirectAccessCliSettings
import com.google.services.firebase.directaccess.client.cli.ShowUsageException
import com.google.services.firebase.directaccess.client.cli.firstArgToAction

internal class ConnectionAction(settings: DirectAccessCliSettings) : DirectAccessAction(settings) {

  @VisibleForTesting
  var action: DirectAccessAction? = null

  @Throws(ShowUsageException::class)
  override fun run() {
    // action stays null until consumeArgs sets it, so calling run first does nothing.
    action?.run()
  }

  override fun consumeArgs() {
    val actionFactory = args.firstArgToAction(ARGS_TO_ACTION)
    action = actionFactory(settings).also { it.consumeArgs() }
  }

  companion object {

    @VisibleForTesting
    val ARGS_TO_ACTION = mutableMapOf<String, (DirectAccessCliSettings) -> DirectAccessAction>().also { ConnectAction.register(it) }

    fun register(map: MutableMap<String, (DirectAccessCliSettings) -> DirectAccessAction>) {
      map.put("connection") { settings: DirectAccessCliSettings -> ConnectionAction(settings) }
    }
  }
}
