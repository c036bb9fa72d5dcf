/*
 * Base type of the CLI subcommand actions. It forwards Settings members to the constructor's
 * settings, and consumeArgs parses the arguments that run later uses.
 */
package com.google.services.firebase.directaccess.client.cli.action

import com.google.services.firebase.directaccess.client.cli.DirectAccessCliSettings
import com.google.services.firebase.directaccess.client.cli.ShowUsageException

abstract class DirectAccessAction(protected val settings: DirectAccessCliSettings) : Settings by settings {
  @Throws(ShowUsageException::class)
  abstract fun run()
  abstract fun consumeArgs()
}
