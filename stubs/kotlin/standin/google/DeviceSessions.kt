/* Stand-in for Google's Direct Access servers: device sessions in memory, a bearer-token check and
 * the remote device's end of an adb connection (each shell stream runs `sh -c` locally). */
package standin.google

import com.google.cloud.devicestreaming.v1.AndroidDevice
import com.google.cloud.devicestreaming.v1.CancelDeviceSessionRequest
import com.google.cloud.devicestreaming.v1.CreateDeviceSessionRequest
import com.google.cloud.devicestreaming.v1.DeviceSession
import com.google.cloud.devicestreaming.v1.DeviceSession.SessionState
import com.google.cloud.devicestreaming.v1.GetDeviceSessionRequest
import com.google.cloud.devicestreaming.v1.ListDeviceSessionsRequest
import com.google.cloud.devicestreaming.v1.ListDeviceSessionsResponse
import com.google.cloud.devicestreaming.v1.UpdateDeviceSessionRequest
import com.google.protobuf.Empty
import com.google.protobuf.Timestamp
import io.grpc.Context
import io.grpc.Contexts
import io.grpc.Metadata
import io.grpc.ServerCall
import io.grpc.ServerCallHandler
import io.grpc.ServerInterceptor
import io.grpc.Status
import io.grpc.StatusException
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

/** The request headers of the current call, put there by [BearerInterceptor]. */
internal val HEADERS: Context.Key<Metadata> = Context.key("standin-headers")

/** Refuses a call without `authorization: Bearer <token>`; it cannot know real tokens, so any will do. */
internal object BearerInterceptor : ServerInterceptor {
  private val AUTHORIZATION = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER)

  override fun <Q, R> interceptCall(call: ServerCall<Q, R>, headers: Metadata, next: ServerCallHandler<Q, R>): ServerCall.Listener<Q> {
    val token = headers.get(AUTHORIZATION)?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
    if (token.isNullOrBlank()) {
      call.close(Status.UNAUTHENTICATED.withDescription("A bearer token is required"), Metadata())
      return object : ServerCall.Listener<Q>() {}
    }
    return Contexts.interceptCall(Context.current().withValue(HEADERS, headers), call, headers, next)
  }
}

/** An adb message in either direction, as the device stand-in sees it. */
internal class AdbEvent(val kind: Kind, val id: Int = 0, val text: String = "", val data: ByteArray = ByteArray(0)) {
  enum class Kind { STATUS, OPEN, OKAY, WRITE, CLOSE }
}

private class Session(val name: String, val device: AndroidDevice, val created: Instant, var expires: Instant) {
  /** Set once the session is EXPIRED or FINISHED. */
  var closed: SessionState? = null
  val folder: Lazy<File> = lazy { Files.createTempDirectory("standin-device").toFile() }
}

internal class DeviceSessions(private val inventory: List<InventoryModel>, private val activationDelay: Duration) {
  private val sessions = ConcurrentHashMap<String, Session>()

  fun create(request: CreateDeviceSessionRequest): DeviceSession {
    val device = request.deviceSession.androidDevice
    if (inventory.none { it.id == device.androidModelId && device.androidVersionId in it.versions }) {
      throw StatusException(Status.INVALID_ARGUMENT.withDescription(
        "No device ${device.androidModelId} with API level ${device.androidVersionId}"))
    }
    val now = Instant.now()
    val asked = request.deviceSession
    val expires = when {
      asked.hasExpireTime() -> asked.expireTime.toInstant()
      asked.hasTtl() -> now.plusSeconds(asked.ttl.seconds)
      else -> now.plus(DEFAULT_LIFETIME)
    }
    val session = Session("${request.parent}/deviceSessions/${UUID.randomUUID().toString().take(8)}", device, now, expires)
    sessions[session.name] = session
    return session.toProto()
  }

  fun list(request: ListDeviceSessionsRequest): ListDeviceSessionsResponse =
    ListDeviceSessionsResponse.newBuilder().addAllDeviceSessions(
      sessions.values.filter { it.name.startsWith("${request.parent}/") }.sortedBy { it.created }.map { it.toProto() }
    ).build()

  fun get(request: GetDeviceSessionRequest) = find(request.name).toProto()

  fun cancel(request: CancelDeviceSessionRequest): Empty {
    val session = find(request.name)
    synchronized(session) { if (session.isOpen()) session.closed = SessionState.FINISHED }
    return Empty.getDefaultInstance()
  }

  fun update(request: UpdateDeviceSessionRequest): DeviceSession {
    val session = find(request.deviceSession.name)
    synchronized(session) {
      if ("expire_time" in request.updateMask.pathsList && session.isOpen()) {
        session.expires = request.deviceSession.expireTime.toInstant()
      }
    }
    return session.toProto()
  }

  /**
   * The device of the ACTIVE session named in the call's [header]: it reports itself as a device with
   * the feature "cmd", answers each `shell:CMD` stream with an okay and the output of `sh -c CMD`, and
   * ends when the session closes.
   */
  fun adbConnect(header: String, host: Flow<AdbEvent>): Flow<AdbEvent> {
    val name = HEADERS.get()?.get(Metadata.Key.of(header, Metadata.ASCII_STRING_MARSHALLER)).orEmpty()
    return channelFlow {
      val session = find(name)
      if (session.state() != SessionState.ACTIVE) {
        throw StatusException(Status.FAILED_PRECONDITION.withDescription("$name is not ACTIVE"))
      }
      send(AdbEvent(AdbEvent.Kind.STATUS, text = "cmd"))
      val shells = ConcurrentHashMap<Int, Process>()
      val streams = launch {
        host.collect { event ->
          when (event.kind) {
            AdbEvent.Kind.OPEN -> {
              // Only shell services are served. Any other service, such as file sync, is refused
              // by closing its stream at once, where a real device would serve it.
              if (!event.text.startsWith("shell:")) return@collect send(AdbEvent(AdbEvent.Kind.CLOSE, event.id))
              val command = event.text.removePrefix("shell:").trimEnd('\u0000')
              // The command runs as a local process in the session's temporary folder, with stderr
              // merged into stdout and no terminal, so an empty command gives a plain sh that
              // reads the stream's data as its input.
              val process = ProcessBuilder(if (command.isEmpty()) listOf("sh") else listOf("sh", "-c", command))
                .directory(session.folder.value).redirectErrorStream(true).start()
              shells[event.id] = process
              send(AdbEvent(AdbEvent.Kind.OKAY, event.id))
              launch(Dispatchers.IO) {
                val buffer = ByteArray(4096)
                while (true) {
                  // A killed shell's output stream is closed under the reader: that ends the output too.
                  val count = runCatching { process.inputStream.read(buffer) }.getOrDefault(-1)
                  if (count < 0) break
                  send(AdbEvent(AdbEvent.Kind.WRITE, event.id, data = buffer.copyOf(count)))
                }
                if (shells.remove(event.id) != null) send(AdbEvent(AdbEvent.Kind.CLOSE, event.id))
              }
            }
            AdbEvent.Kind.WRITE -> shells[event.id]?.outputStream?.runCatching { write(event.data); flush() }
            AdbEvent.Kind.CLOSE -> shells.remove(event.id)?.let(::kill)
            else -> {}
          }
        }
      }
      try {
        while (streams.isActive && session.state() == SessionState.ACTIVE) delay(100)
      } finally {
        shells.values.forEach(::kill)
      }
      coroutineContext.cancelChildren()
    }
  }

  fun close() = sessions.values.forEach { if (it.folder.isInitialized()) it.folder.value.deleteRecursively() }

  private fun find(name: String) =
    sessions[name] ?: throw StatusException(Status.NOT_FOUND.withDescription("No device session $name"))

  /** The state now; an expiry seen here is kept, so a later extension does not reopen the session. */
  private fun Session.state(): SessionState = synchronized(this) {
    if (closed == null && !Instant.now().isBefore(expires)) closed = SessionState.EXPIRED
    val age = Duration.between(created, Instant.now())
    closed ?: when {
      // States follow the clock alone, with no device allocated. With an activationDelay of 10 s,
      // a session reads REQUESTED for its first 5 s and PENDING until 10 s, then ACTIVE until it
      // expires or is cancelled.
      age >= activationDelay -> SessionState.ACTIVE
      age >= activationDelay.dividedBy(2) -> SessionState.PENDING
      else -> SessionState.REQUESTED
    }
  }

  private fun Session.isOpen() = state().let { it != SessionState.EXPIRED && it != SessionState.FINISHED }

  private fun Session.toProto(): DeviceSession = synchronized(this) {
    DeviceSession.newBuilder().setName(name).setState(state()).setAndroidDevice(device)
      .setCreateTime(created.toTimestamp()).setExpireTime(expires.toTimestamp()).build()
  }

  private fun kill(process: Process) {
    process.descendants().forEach { it.destroyForcibly() }
    process.destroyForcibly()
  }

  private companion object {
    val DEFAULT_LIFETIME: Duration = Duration.ofMinutes(30)
  }
}

private fun Timestamp.toInstant(): Instant = Instant.ofEpochSecond(seconds, nanos.toLong())

private fun Instant.toTimestamp(): Timestamp = Timestamp.newBuilder().setSeconds(epochSecond).setNanos(nano).build()
