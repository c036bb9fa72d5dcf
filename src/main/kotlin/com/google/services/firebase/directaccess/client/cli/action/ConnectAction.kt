package com.google.services.firebase.directaccess.client.cli.action

import com.android.adblib.utils.createChildScope
import com.google.services.firebase.directaccess.client.DirectAccessConnection
import com.google.services.firebase.directaccess.client.isActive
import com.google.services.firebase.directaccess.client.isClosed
import com.google.services.firebase.directaccess.client.takeWhileNotClosed
import com.google.services.firebase.directaccess.client.waitUntilActive
import com.google.services.firebase.directaccess.client.cli.DirectAccessCliSettings
import com.google.services.firebase.directaccess.client.cli.ShowUsageException
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * [DirectAccessAction] that supports starting a DirectAccess session.
 *
 * Requires specifying `--reservation-name` argument. Command will fail immediately if argument is
 * missing or reservation already ended.
 *
 * A NOT_ACTIVE reservation will be waited on before connecting.
 *
 * Once connected to session, provides a limited command prompt. Only allows "disconnect" command
 * currently.
 *
 * Provides a prompt to type "disconnect" to end the session, or listens for reservation end which
 * indicates the device was destroyed (error or user intiated).
 *
 */
internal class ConnectAction(
  settings: DirectAccessCliSettings
) : DirectAccessAction(settings) {
  private val reservationFlow get() = reservationManager.fetchReservationFlow(reservationName)

  override fun consumeArgs() { }

  override fun run() {
    if (!checkReservation()) return // Not active, can't connect
    val connectScope = scope.createChildScope(isSupervisor = true)
    val connection = connectionManager.create(reservationName)

    runBlocking { connection.runSession(this@ConnectAction) }
    connectScope.launchWithCancellationOnComplete {
      outputStream.println("Type \"disconnect\" to disconnect from device. Use reservation commands to interact with reservation")
      readCommand()
      outputStream.println("Disconnecting from device")
      // User initiated disconnect
      connection.closeConnection(DirectAccessConnection.StateReason.USER_INITIATED)
    }

    runBlocking {
      // Wait for connection to close
      connection.awaitDisconnect()
    }

    if (reservationFlow.value.state.isClosed) {
      outputStream.println("\nReservation ended... Disconnecting device")
    }

    // Cancel any any remaining tasks related to connection
    connectScope.cancel()
    outputStream.println("Device disconnected")
  }

  private fun checkReservation(): Boolean {
    if (reservationName.isEmpty()) {
      throw ShowUsageException("--reservation-name=<reservation name> required to connect to device")
    }

    if (reservationFlow.value.state.isClosed) {
      throw IllegalArgumentException("Cannot connect to $reservationName. Reservation already ended")
    }

    if (reservationFlow.value.isActive) {
      return true
    }

    // Reservation not active yet, wait for it unless it ends first
    val waitScope = scope.createChildScope()
    waitScope.launchWithCancellationOnComplete { reservationFlow.takeWhileNotClosed() }
    printWithVerboseCheck("Waiting for reservation to activate...")
    val job = waitScope.launch {
      reservationFlow.waitUntilActive()
    }
    runBlocking {
      job.join()
    }

    if (waitScope.coroutineContext.job.isCancelled) {
      printWithVerboseCheck("$reservationName expired while connecting")

      return false // No need to continue, reservation is NOT_ACTIVE
    }
    waitScope.cancel() // Stops watching for the reservation to end

    printWithVerboseCheck("Reservation is ACTIVE")
    return true
  }

  private suspend fun readCommand() {
    outputStream.print("> ")
    while (true) {
      delay(10) // Yield to other coroutines
      when (val line = readFromInputStream()!!) {
        "" -> continue // No input from readFromInputStream()
        "disconnect" -> return // Command is disconnect
        else -> outputStream.print("$line\n> ") // Unknown command
      }
    }
  }

  private suspend fun readFromInputStream(): String? = withContext(Dispatchers.IO) {
    // Handles BufferedReader throwing IOException
    try {
      return@withContext when (inputStream.ready()) {
        true -> inputStream.readLine()
        else -> ""
      }
    } catch (e: IOException) {
      return@withContext "" // Same as no input
    }
  }

  private fun CoroutineScope.launchWithCancellationOnComplete(block: suspend () -> Unit): DisposableHandle {
    val job = launch {
      block()
    }
    return job.invokeOnCompletion {
      // If any of the jobs complete, cancel all remaining jobs
      this.cancel()
    }
  }

  internal fun printWithVerboseCheck(str: String) {
    if (!settings.verbose) outputStream.println(str)
  }

  companion object {
    fun register(map: MutableMap<String, (DirectAccessCliSettings) -> DirectAccessAction>) {
      map["connect"] = { settings -> ConnectAction(settings) }
    }
  }
}
