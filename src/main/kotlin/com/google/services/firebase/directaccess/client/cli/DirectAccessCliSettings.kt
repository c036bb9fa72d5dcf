/*
 * Turns the CLI argument map into a ready-to-run configuration: parsed flags, a gRPC channel,
 * credentials and the chosen action. initializeSettings must run first, because it parses the
 * flags, opens the channel, fills any missing project or token from application default
 * credentials and picks the action. The reservation and connection managers are built lazily on
 * first use and share the same channel, scope and token. The connection manager also pulls in the
 * reservation manager. close releases the ADB session and the channel.
 */
package com.google.services.firebase.directaccess.client.cli

import com.android.adblib.AdbSession
import com.android.adblib.AdbSessionHost
import com.android.adblib.utils.createChildScope
import com.google.api.client.json.gson.GsonFactory
import com.google.common.annotations.VisibleForTesting
import com.google.services.firebase.directaccess.client.DirectAccessConnectionManager
import com.google.services.firebase.directaccess.client.DirectAccessReservationManager
import com.google.services.firebase.directaccess.client.cli.action.ConnectionAction
import com.google.services.firebase.directaccess.client.cli.action.DirectAccessAction
import com.google.services.firebase.directaccess.client.cli.action.ReservationAction
import com.google.services.firebase.directaccess.client.cli.action.Settings
import com.google.services.firebase.directaccess.client.device.remote.service.adb.forwardingdaemon.ForwardingDaemon
import com.google.services.firebase.directaccess.client.device.remote.service.adb.forwardingdaemon.StreamOpener
import com.google.services.firebase.directaccess.client.model.DeviceSessionName
import io.grpc.ManagedChannel
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder
import io.grpc.netty.shaded.io.netty.channel.ChannelOption
import java.io.BufferedReader
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.logging.LogManager
import kotlin.io.path.readText
import kotlinx.coroutines.CoroutineScope

/** Settings for the CLI application. */
class DirectAccessCliSettings(
  override val args: Map<String, String>,
  override val scope: CoroutineScope,
  override val inputStream: BufferedReader,
  override val outputStream: PrintStream,
  val accessTokenFetcher: (String, String, String) -> String =
    { clientId, clientSecret, refreshToken ->
      fetchAccessTokenForClient(clientId, clientSecret, refreshToken)
    },
) : Settings, AutoCloseable {
  companion object {
    /**
     * Action classes add their own flag-to-factory entries to one shared map, built once when the
     * class loads; initializeSettings looks up the selected action here.
     */
    private val ARG_TO_ACTION: Map<String, ((DirectAccessCliSettings) -> DirectAccessAction)> =
      mutableMapOf<String, ((DirectAccessCliSettings) -> DirectAccessAction)>().also {
        ReservationAction.register(it)
        ConnectionAction.register(it)
      }
  }

  @VisibleForTesting
  var endPoint: String = "testing.googleapis.com"
    // Only parseArgs changes this, through the --endpoint flag.
    private set

  /** Project ID of the Cloud project that has the reservation. */
  var project: String = ""
    private set

  /** Name of the reservation. */
  override var reservationName: String = ""
    private set

  /** Access token to call Firebase Direct Access API. */
  @VisibleForTesting var accessToken: String = ""

  /** Whether to print debug logs. */
  var verbose: Boolean = false

  // Assigned in initializeSettings; reading it earlier throws
  // UninitializedPropertyAccessException, and both managers depend on it.
  @VisibleForTesting lateinit var channel: ManagedChannel

  lateinit var action: DirectAccessAction

  // Validation is deferred to first access, so a missing project or token shows up as
  // InitializationFailedException only when a reservation command actually needs it.
  override val reservationManager: DirectAccessReservationManager by lazy {
    checkProjectAndAccessToken()
    DirectAccessReservationManager(
      project,
      scope.createChildScope(true),
      true,
      channel,
      { accessToken },
    )
  }

  @VisibleForTesting var adbSession: AdbSession? = null
  @VisibleForTesting var forwardingDaemonFactory: ((StreamOpener, CoroutineScope) -> ForwardingDaemon)? = null
  @VisibleForTesting var streamOpenerFactory: ((DeviceSessionName) -> StreamOpener)? = null

  override val connectionManager: DirectAccessConnectionManager by lazy {
    // A session injected for tests is kept; otherwise a real one is created here and later closed
    // by close.
    if (adbSession == null) {
      adbSession = AdbSession.create(AdbSessionHost())
    }
    adbSession?.let {
      DirectAccessConnectionManager(
        scope.createChildScope(true),
        it,
        { accessToken },
        channel,
        reservationManager = reservationManager,
        forwardingDaemonFactory = forwardingDaemonFactory,
        directAccessStreamOpenerFactory = streamOpenerFactory,
      )
    }
      ?: throw InitializationFailedException("Failed to initialize ADB")
  }

  fun initializeSettings() {
    parseArgs()
    // Runs after parseArgs so an --endpoint override is already applied.
    channel = createChannel(endPoint)
    if (!verbose) {
      // Resetting the LogManager drops all configured handlers, which silences library logging
      // unless --verbose was given.
      LogManager.getLogManager().reset()
    }
    if (accessToken.isEmpty() || project.isEmpty()) {
      // Explicit flags win, because this only fills fields that are still empty. For example, with
      // --access-token but no --project, only the project is taken from the credentials file.
      createAuthInfoFromDefaultCredentials()
    }
    // Resolved last, so the action factory receives fully populated settings.
    action = args.firstArgToAction(ARG_TO_ACTION)(this)
  }

  private fun parseArgs() {
    if (args.isEmpty()) {
      // Empty input is reported as a usage request rather than as an error.
      throw ShowUsageException()
    }
    args.retainAll {
      // Each recognised flag sets its field as a side effect, and the predicate returns true only
      // for those keys. The value of --verbose is ignored.
      when (it.key) {
        "--project" -> project = it.value
        "--reservation-name" -> reservationName = it.value
        "--access-token" -> accessToken = it.value
        "--verbose" -> verbose = true
        "--endpoint" -> endPoint = it.value
        "--service-account-key-file" -> createAuthInfoFromServiceAccountKey(it.value)
        else -> return@retainAll false
      }
      return@retainAll true
    }
  }

  override fun close() {
    adbSession?.close()
    // The guard covers a close after initializeSettings failed before the channel was assigned,
    // such as when parseArgs throws.
    if (::channel.isInitialized) channel.shutdown()
  }

  private fun createChannel(channelEndpoint: String): ManagedChannel =
    NettyChannelBuilder
      .forTarget("dns:///" + channelEndpoint)
      .withOption(ChannelOption.TCP_NODELAY, true)
      .build()

  private fun createAuthInfoFromServiceAccountKey(serviceKeyPathString: String) {
    val serviceKeyPath = Paths.get(serviceKeyPathString)
    if (Files.notExists(serviceKeyPath)) {
      throw CredentialsNotFoundException("$serviceKeyPathString does not exist")
    }
    throw UnsupportedOperationException("Reading from service key path is not supported")
  }

  private fun createAuthInfoFromDefaultCredentials() {
    val osName = System.getProperty("os.name")
    // Only the Windows check depends on the platform; other systems go on to the default
    // credentials path.
    if (osName.startsWith("Windows", ignoreCase = true)) {
      throw UnsupportedOperationException(
        "Using default credentials is not supported on Windows. Please provide --project and --access-token.",
      )
    }
    val defaultCredentialPath = getApplicationDefaultCredentialsPath()

    if (Files.notExists(defaultCredentialPath)) {
      throw CredentialsNotFoundException(
        "Application default credentials not found at $defaultCredentialPath",
      )
    }
    val jsonCreds = readCredentialsFromFile(defaultCredentialPath)
    // All three client fields are required even when only the project was missing, because they
    // are read before the checks on what is actually empty.
    val clientId =
      jsonCreds["client_id"]
        ?: throw CredentialsNotFoundException("client_id missing in default credentials")
    val clientSecret =
      jsonCreds["client_secret"]
        ?: throw CredentialsNotFoundException("client_secret missing in default credentials")
    val refreshToken =
      jsonCreds["refresh_token"]
        ?: throw CredentialsNotFoundException("refresh_token missing in default credentials")
    if (accessToken.isEmpty()) {
      // Fetched only when no token came from the flags; the exchange uses the stored refresh
      // token.
      accessToken = accessTokenFetcher(clientId, clientSecret, refreshToken)
    }
    if (project.isEmpty()) {
      project =
        jsonCreds["quota_project_id"]
          ?: throw CredentialsNotFoundException("quota_project_id missing in default credentials")
    }
  }

  private fun readCredentialsFromFile(path: Path): Map<String, String> {
    if (Files.notExists(path)) {
      throw CredentialsNotFoundException("$path does not exist")
    }
    val stringCreds =
      try {
        // Read and parse failures are both rethrown as CredentialsNotFoundException, so callers
        // handle a single exception type.
        path.readText()
      } catch (e: Exception) {
        throw CredentialsNotFoundException("Error while reading credentials from $path")
      }
    @Suppress("UNCHECKED_CAST") // Map is of String to String
    return try {
      GsonFactory.getDefaultInstance().fromString(stringCreds, mutableMapOf<String, String>()::class.java)!! as Map<String, String>
    } catch (e: Exception) {
      throw CredentialsNotFoundException("Error while parsing credentials")
    }
  }

  // Empty strings are treated as absent. This runs from the reservationManager initializer, not
  // during initializeSettings.
  private fun checkProjectAndAccessToken() {
    if (project.isEmpty()) {
      throw InitializationFailedException("Failed to initialize. Project ID not provided")
    }
    if (accessToken.isEmpty()) {
      throw InitializationFailedException(
        "Failed to initialize. Access token not provided or could not be retrieved",
      )
    }
  }
}
