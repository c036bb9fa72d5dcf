/*
 * Holds the pieces the command line shares: the usage text and the errors that runCli turns into
 * messages, helpers that consume the parsed argument map in place, time formatting, and finding
 * and refreshing credentials. The argument map is a mutable map in insertion order.
 * firstArgToAction removes the command word, and retainAll drops the entries a parser has
 * consumed, so runCli reports whatever is left as unknown. fetchAccessTokenForClient exchanges a
 * client's refresh token for an access token with one synchronous HTTP request.
 */
package com.google.services.firebase.directaccess.client.cli

import com.google.api.client.auth.oauth2.ClientParametersAuthentication
import com.google.api.client.auth.oauth2.RefreshTokenRequest
import com.google.api.client.http.GenericUrl
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.protobuf.Timestamp
import com.google.services.firebase.directaccess.client.cli.action.DirectAccessAction
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** A usage error: the CLI prints the message, if any, and [USAGE]. */
class ShowUsageException(message: String? = null) : Exception(message) {
  companion object {
    /**
     * runCli prints this after the message of every ShowUsageException it catches; trimMargin
     * strips everything up to and including each leading '|'.
     */
    val USAGE = """
      |Usage: direct-access-cli [options] <command> <subcommand> [options]
      |  reservation create --model=<model id> --api=<API level>
      |      Prints the name of an open reservation of that device, or of a new one.
      |  reservation list [--all] [--describe]
      |      Names (or, with --describe, whole reservations) of open reservations; --all adds closed ones.
      |  reservation describe --reservation-name=<name>
      |  reservation extend --reservation-name=<name> --duration=<minutes>
      |  reservation cancel --reservation-name=<name> [--with-grace-period]
      |      Ends the reservation at once, or five minutes from now with --with-grace-period.
      |  connection connect --reservation-name=<name>
      |      Connects the reserved device to the local adb server; type "disconnect" to end.
      |Options:
      |  --project=<id>                Cloud project (default: quota_project_id of the credentials file)
      |  --access-token=<token>        OAuth access token (default: from the credentials file)
      |  --endpoint=<host[:port]>      API endpoint (default: testing.googleapis.com)
      |  --service-account-key-file=<path>  Not supported
      |  --verbose                     Prints debug logs instead of progress messages
      |Credentials default to gcloud's application default credentials file.
      """.trimMargin()
  }
}

/**
 * runCli prints only the message of this exception, without the usage text, and returns exit code
 * 1.
 */
class InitializationFailedException(message: String) : Exception(message)

/**
 * runCli handles this exception like InitializationFailedException: it prints the message and
 * returns 1.
 */
class CredentialsNotFoundException(message: String) : Exception(message)

/** Removes the entries that [consumed] returns true for, leaving the rest for the next parser. */
fun Map<String, String>.retainAll(consumed: (Map.Entry<String, String>) -> Boolean) {
  (this as MutableMap<String, String>).entries.removeIf(consumed)
}

/** Takes the first remaining argument, a command word, and returns its action. */
fun Map<String, String>.firstArgToAction(
  actions: Map<String, (DirectAccessCliSettings) -> DirectAccessAction>
): (DirectAccessCliSettings) -> DirectAccessAction {
  // With the LinkedHashMap from parseCliArgs, the first key is the earliest argument. For example,
  // `reservation list --all` yields the command reservation and leaves list and --all for the next
  // parser.
  val command = keys.firstOrNull() ?: throw ShowUsageException("Missing command")
  (this as MutableMap<String, String>).remove(command)
  // The word is removed even when it is unknown; the exception then ends the run with the usage
  // text.
  return actions[command] ?: throw ShowUsageException("Unknown command: $command")
}

/**
 * Formats the time in the JVM's default zone; for example, seconds 0 and nanos 0 in a UTC zone
 * give "1970-01-01 00:00:00 UTC".
 */
fun getFormattedTime(timestamp: Timestamp): String =
  DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z")
    .format(Instant.ofEpochSecond(timestamp.seconds, timestamp.nanos.toLong()).atZone(ZoneId.systemDefault()))

/** gcloud's application default credentials file. */
fun getApplicationDefaultCredentialsPath(): Path =
  (System.getenv("CLOUDSDK_CONFIG")?.let { Paths.get(it) } ?: Paths.get(System.getProperty("user.home"), ".config", "gcloud"))
    .resolve("application_default_credentials.json")

/** Exchanges a refresh token for an access token at Google's OAuth token endpoint. */
fun fetchAccessTokenForClient(clientId: String, clientSecret: String, refreshToken: String): String =
  RefreshTokenRequest(
    NetHttpTransport(), GsonFactory.getDefaultInstance(), GenericUrl("https://oauth2.googleapis.com/token"), refreshToken
  )
    .setClientAuthentication(ClientParametersAuthentication(clientId, clientSecret))
    .execute()
    .accessToken
