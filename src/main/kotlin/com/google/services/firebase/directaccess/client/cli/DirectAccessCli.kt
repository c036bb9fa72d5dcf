/*
 * Entry point of the command line. It parses the arguments into an ordered map and lets the
 * settings and then the chosen action consume their parts. It rejects any leftovers, runs the
 * action and maps the outcome to exit code 0 or 1.
 */
package com.google.services.firebase.directaccess.client.cli

import io.grpc.StatusRuntimeException
import java.io.BufferedReader
import java.io.PrintStream
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

fun main(args: Array<String>) {
  exitProcess(runCli(args, System.`in`.bufferedReader(), System.out))
}

/** Runs one CLI command and returns the exit code. */
fun runCli(args: Array<String>, input: BufferedReader, output: PrintStream): Int {
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  val settings = DirectAccessCliSettings(parseCliArgs(args), scope, input, output)
  try {
    settings.initializeSettings()
    settings.action.consumeArgs()
    // Each parser removes what it consumed, so any key still here is unknown, for example a
    // misspelt --durations.
    if (settings.args.isNotEmpty()) {
      throw ShowUsageException("Unknown arguments: ${settings.args.keys.joinToString(" ")}")
    }
    settings.action.run()
    return 0
  } catch (e: ShowUsageException) {
    e.message?.let { output.println(it) }
    output.println(ShowUsageException.USAGE)
  } catch (e: Exception) {
    // Expected failures print only their message and return 1; any other exception propagates once
    // the finally block has run.
    when (e) {
      is CredentialsNotFoundException, is InitializationFailedException, is IllegalArgumentException,
      is NoSuchElementException, is StatusRuntimeException, is UnsupportedOperationException -> output.println(e.message)
      else -> throw e
    }
  } finally {
    // Runs on success and on failure alike, so the settings are closed and the scope is cancelled
    // before the exit code is returned or the exception escapes.
    settings.close()
    scope.cancel()
  }
  return 1
}

/** `--key=value` → (--key, value); `--flag` and command words → (word, ""); in their order. */
internal fun parseCliArgs(args: Array<String>): MutableMap<String, String> =
  args.associateTo(LinkedHashMap()) {
    // A repeated key keeps its first position but takes the last value, so `--all --all=x` gives
    // (--all, x). A word without "--" stays whole even if it contains '='.
    if (it.startsWith("--")) it.substringBefore('=') to it.substringAfter('=', "") else it to ""
  }
