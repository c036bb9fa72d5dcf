package com.google.services.firebase.directaccess.client.device.remote.service.adb.forwardingdaemon

import com.android.adblib.AdbChannel
import com.android.adblib.AdbInputChannel
import com.android.adblib.AdbOutputChannel
import com.android.adblib.AdbServerSocket
import com.android.adblib.AdbSession
import com.android.adblib.DeviceAddress
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Makes a remote device a device of the local adb server: it listens on a loopback port, has the
 * adb server connect to it and speaks the adb transport protocol there, handing each stream the
 * server opens to [streamOpener].
 */
class ForwardingDaemon(
  private val streamOpener: StreamOpener,
  private val scope: CoroutineScope,
  private val adbSession: AdbSession,
) : AutoCloseable {
  lateinit var serialNumber: String
    private set

  private val _isClosed = MutableStateFlow(false)
  val isClosed: StateFlow<Boolean> = _isClosed.asStateFlow()

  /** Whether packets to the adb server carry a data check (its CNXN version is an old one). */
  @Volatile
  var needsCrc32 = false
    private set

  private val latencies =
    MutableSharedFlow<Int>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  val roundTripLatencyMsFlow: Flow<Int>? = latencies

  private lateinit var serverSocket: AdbServerSocket
  @Volatile private var adbChannel: AdbChannel? = null
  private lateinit var output: AdbOutputChannel
  /** Streams by id; an entry exists from the call to open on, so remote commands can wait for it. */
  private val streams = ConcurrentHashMap<Int, CompletableDeferred<Stream>>()
  private val openTimes = ConcurrentHashMap<Int, Long>()
  private val banner = MutableStateFlow<String?>(null)
  /** Completed once our CNXN answered the adb server's (or on close). */
  private val online = CompletableDeferred<Unit>()

  /** Listens, connects the opener, has the adb server connect and returns after the handshake. */
  suspend fun start() {
    serverSocket = adbSession.channelFactory.createServerSocket()
    val address = serverSocket.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    serialNumber = "localhost:${address.port}"
    streamOpener.connect(this)
    scope.launch {
      try {
        serverSocket.accept().use { channel ->
          adbChannel = channel
          output = SerializedOutput(channel)
          if (!isClosed.value) serve(channel)
        }
      } catch (_: IOException) {
        // The adb server closed the connection, or close() closed the channel.
      } finally {
        close()
      }
    }
    // adb 29 answers host:connect before the handshake, so wait for it as well.
    adbSession.hostServices.connect(DeviceAddress(serialNumber))
    online.await()
  }

  private suspend fun serve(input: AdbInputChannel) = coroutineScope {
    val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
    var handshake: Job? = null
    while (true) {
      header.clear()
      input.readExactly(header)
      val command = header.getInt(0)
      val arg0 = header.getInt(4)
      val arg1 = header.getInt(8)
      val payload = ByteBuffer.allocate(header.getInt(12))
      input.readExactly(payload)
      // Our stream ids are the adb server's ids; before our OKAY the server sends 0 as our id.
      val id = if (arg1 != 0) arg1 else arg0
      when (command) {
        A_CNXN -> {
          needsCrc32 = arg0 < A_VERSION_SKIP_CHECKSUM
          handshake?.cancel()
          // One CNXN now and one for each later change of state or features.
          handshake = launch {
            withTimeoutOrNull(BANNER_WAIT_MS) { banner.filterNotNull().first() }
              ?: banner.compareAndSet(null, bannerOf(DeviceState.DEVICE, null))
            banner.filterNotNull().collect {
              val version = minOf(arg0, A_VERSION_SKIP_CHECKSUM)
              writePacket(output, A_CNXN, version, arg1, it.toByteArray(), needsCrc32)
              online.complete(Unit)
            }
          }
        }
        A_OPEN -> {
          val stream = CompletableDeferred<Stream>()
          streams[arg0] = stream
          openTimes[arg0] = System.nanoTime()
          val service = String(payload.array()).trimEnd('\u0000')
          stream.complete(streamOpener.open(service, arg0, output))
        }
        A_WRTE -> streams[id]?.await()?.let {
          it.sendWrite(WriteCommand(id, id, payload.array()))
          OkayCommand(id, id).writeTo(output, needsCrc32)
        }
        A_CLSE -> streams.remove(id)?.await()?.sendClose()
      }
    }
  }

  /** Passes a command of the remote device to its stream; commands for unknown streams are dropped. */
  suspend fun receiveRemoteCommand(command: StreamCommand) {
    val id = command.localId
    if (command is OkayCommand) {
      openTimes.remove(id)?.let { latencies.tryEmit(((System.nanoTime() - it) / 1_000_000).toInt()) }
    }
    val stream = if (command is CloseCommand) streams.remove(id) else streams[id]
    stream?.await()?.receiveCommand(command)
  }

  /** Sets the banner of our CNXN: "<state>::features=<features>". */
  fun onStateChanged(state: DeviceState, features: String?) {
    banner.value = bannerOf(state, features)
  }

  override fun close() {
    if (!_isClosed.compareAndSet(expect = false, update = true)) return
    online.complete(Unit)
    streamOpener.close()
    streams.values.forEach { it.cancel() }
    streams.clear()
    if (::serverSocket.isInitialized) {
      serverSocket.close()
      // Done before returning, so that adb has forgotten the device when its caller goes on (or exits).
      runBlocking {
        withTimeoutOrNull(DISCONNECT_WAIT_MS) { runCatching { adbSession.hostServices.disconnect(DeviceAddress(serialNumber)) } }
      }
    }
    adbChannel?.close()
  }

  /** Writes each packet whole, so packets of several coroutines never interleave. */
  private class SerializedOutput(private val channel: AdbChannel) : AdbOutputChannel {
    private val mutex = Mutex()

    override suspend fun writeBuffer(buffer: ByteBuffer, timeout: Long, unit: TimeUnit) =
      mutex.withLock { channel.writeExactly(buffer, timeout, unit) }

    override fun close() = channel.close()
  }

  private companion object {
    const val BANNER_WAIT_MS = 3000L
    const val DISCONNECT_WAIT_MS = 3000L

    /** adb gives the delayed_ack feature a flow control of its own, which our plain OKAYs lack. */
    fun bannerOf(state: DeviceState, features: String?) =
      "${state.name.lowercase()}::features=" +
        features.orEmpty().split(',').filter { it != "delayed_ack" }.joinToString(",")
  }
}
