package com.google.services.firebase.directaccess.client.cli.action

import com.google.services.firebase.directaccess.client.DirectAccessConnectionManager
import com.google.services.firebase.directaccess.client.DirectAccessReservationManager
import java.io.BufferedReader
import java.io.PrintStream
import kotlinx.coroutines.CoroutineScope

/** What the CLI actions work with. */
interface Settings {
  /** The arguments not consumed yet, in order. */
  val args: Map<String, String>
  val scope: CoroutineScope
  val inputStream: BufferedReader
  val outputStream: PrintStream
  val reservationName: String
  val reservationManager: DirectAccessReservationManager
  val connectionManager: DirectAccessConnectionManager
}
