/*
 * Tests ForwardingDaemon, which sits between adb and a remote device. adb packets arriving on a
 * socket open Streams through a StreamOpener, and commands from the remote side go back to adb as
 * packets. FakeOpener records each opened FakeStream and the daemon it was connected to, and can
 * run a callback that answers as the remote would. FakeHost replaces the session's connect, so the
 * test itself holds the socket and speaks the adb wire protocol through send and read. The first
 * test checks routing packet by packet; the second lets a real adb server connect and run a shell
 * command.
 */
package com.google.services.firebase.directaccess.client.device.remote.service.adb.forwardingdaemon

import com.android.adblib.AdbHostServices
import com.android.adblib.AdbOutputChannel
import com.android.adblib.AdbSession
import com.android.adblib.AdbSessionHost
import com.android.adblib.DeviceAddress
import java.io.File
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ForwardingDaemonTest {
  /**
   * SupervisorJob keeps one failing child from cancelling the others, and tearDown cancels the
   * whole scope.
   */
  private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
  private val session = AdbSession.create(AdbSessionHost())

  @After
  fun tearDown() {
    scope.cancel()
    session.close()
  }

  /**
   * onOpen runs as an extension of the daemon and gets the new stream's id.
   */
  private class FakeOpener(val onOpen: suspend ForwardingDaemon.(Int) -> Unit = {}) : StreamOpener {
    lateinit var daemon: ForwardingDaemon
    val opened = Channel<FakeStream>(Channel.UNLIMITED)
    @Volatile var closed = false

    override suspend fun connect(forwardingDaemon: ForwardingDaemon) { daemon = forwardingDaemon }

    override suspend fun open(service: String, streamId: Int, adbOutputChannel: AdbOutputChannel) =
      FakeStream(service, adbOutputChannel).also {
        opened.send(it)
        // The callback is launched in its own scope, so open returns before the remote's answers
        // arrive.
        CoroutineScope(Dispatchers.IO).launch { daemon.onOpen(streamId) }
      }

    override fun close() { closed = true }

    inner class FakeStream(val service: String, val output: AdbOutputChannel) : Stream {
      val writes = Channel<String>(Channel.UNLIMITED)
      val closes = Channel<Unit>(Channel.UNLIMITED)
      override suspend fun init() {}
      override suspend fun sendClose() = closes.send(Unit)
      override suspend fun sendWrite(command: WriteCommand) = writes.send(String(command.payload))
      /**
       * Remote commands are framed onto adb's channel, with a data check only when the daemon
       * needs CRC32.
       */
      override suspend fun receiveCommand(command: StreamCommand) = command.writeTo(output, daemon.needsCrc32)
    }
  }

  /** An adb session whose server is this test: connect opens a socket to the daemon and sends CNXN. */
  private inner class FakeHost : AdbSession by session {
    lateinit var socket: Socket
    /**
     * Every other host service is delegated to the real session.
     */
    override val hostServices = object : AdbHostServices by session.hostServices {
      override suspend fun connect(deviceAddress: DeviceAddress) {
        socket = Socket("127.0.0.1", deviceAddress.toInetAddress().port)
        // Acts as the adb server: version 0x01000000, max data 4096 and the host banner.
        socket.send(A_CNXN, 0x01000000, 4096, "host::\u0000")
      }
    }
  }

  private fun Socket.send(command: Int, arg0: Int, arg1: Int, data: String = "") {
    // A 24-byte little-endian header follows adb's layout: command, arg0, arg1, payload length,
    // data check left at 0, and the command's bitwise inverse as magic; then the payload.
    val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
    header.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(0).putInt(command.inv())
    getOutputStream().write(header.array() + data.toByteArray())
  }

  /** Reads a packet as [command, arg0, arg1, payload, data check]. */
  private fun Socket.read(): List<Any> {
    val bytes = getInputStream().readNBytes(24)
    val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    // The magic must be the command inverted, or the packet is malformed.
    assertEquals(header.getInt(0).inv(), header.getInt(20))
    val data = String(getInputStream().readNBytes(header.getInt(12)))
    return listOf(header.getInt(0), header.getInt(4), header.getInt(8), data, header.getInt(16))
  }

  @Test
  fun routesStreamsBetweenAdbAndRemote() = runBlocking {
    val opener = FakeOpener()
    val host = FakeHost()
    val daemon = ForwardingDaemon(opener, scope, host)
    // Setting the state before start makes the first CNXN say recovery, and of the two features
    // only cmd reaches the banner.
    daemon.onStateChanged(DeviceState.RECOVERY, "cmd,delayed_ack")
    daemon.start()
    val adb = host.socket
    assertEquals(listOf(A_CNXN, 0x01000000, 4096, "recovery::features=cmd"), adb.read().take(4))
    // UNDISPATCHED subscribes to the latency flow at once, before the OPEN whose answer is timed.
    val latency = async(start = CoroutineStart.UNDISPATCHED) { daemon.roundTripLatencyMsFlow!!.first() }
    adb.send(A_OPEN, 5, 0, "shell:x\u0000")
    val stream5 = opener.opened.receive()
    adb.send(A_OPEN, 6, 0, "sync:\u0000")
    val stream6 = opener.opened.receive()
    assertEquals("shell:x", stream5.service)
    // The first latency value must cover this 100 ms gap between the OPEN and the remote OKAY.
    delay(100)
    daemon.receiveRemoteCommand(OkayCommand(5, 5))
    assertTrue(latency.await() >= 100)
    // Stream 9 was never opened, so no packet follows, and the next read is stream 5's.
    daemon.receiveRemoteCommand(OkayCommand(9, 9))
    daemon.receiveRemoteCommand(WriteCommand(5, 5, "hi".toByteArray()))
    assertEquals(listOf(A_OKAY, 5, 5, "", 0), adb.read())
    // The data check 0xd1 is the byte sum of hi, 0x68 + 0x69.
    assertEquals(listOf(A_WRTE, 5, 5, "hi", 0xd1), adb.read())
    adb.send(A_WRTE, 5, 5, "yo")
    assertEquals("yo", stream5.writes.receive())
    // A write from adb reaches the stream and is acknowledged with OKAY.
    assertEquals(listOf(A_OKAY, 5, 5, "", 0), adb.read())
    daemon.receiveRemoteCommand(CloseCommand(5, 5))
    // A write after the remote's close is not forwarded, so the next packet is the CLSE.
    daemon.receiveRemoteCommand(WriteCommand(5, 5, "late".toByteArray()))
    assertEquals(listOf(A_CLSE, 5, 5, "", 0), adb.read())
    // A CLSE from adb closes stream 6 on the remote side.
    adb.send(A_CLSE, 6, 6)
    stream6.closes.receive()
    // A state change sends a new CNXN with the new banner.
    daemon.onStateChanged(DeviceState.DEVICE, "cmd")
    assertEquals(listOf(A_CNXN, 0x01000000, 4096, "device::features=cmd"), adb.read().take(4))
    adb.close()
    // Closing adb's socket closes the daemon, and the daemon then closes its opener.
    withTimeout(5000) { daemon.isClosed.first { it } }
    assertTrue(opener.closed)
  }

  /**
   * Input comes from /dev/null, so adb never waits on the test's standard input.
   */
  private fun adb(vararg args: String) = ProcessBuilder("adb", *args).redirectInput(File("/dev/null"))
    .start().inputStream.reader().readText().trim()

  @Test
  fun adbShellReachesRemoteDevice() = runBlocking {
    adb("start-server")
    // The remote answers each open at once with OKAY, a hi line and CLSE.
    val opener = FakeOpener { id ->
      receiveRemoteCommand(OkayCommand(id, id))
      receiveRemoteCommand(WriteCommand(id, id, "hi\n".toByteArray()))
      receiveRemoteCommand(CloseCommand(id, id))
    }
    val daemon = ForwardingDaemon(opener, scope, session)
    daemon.onStateChanged(DeviceState.DEVICE, null)
    daemon.start()
    // wait-for-device holds the shell until the daemon's serial is online.
    assertEquals("hi", adb("-s", daemon.serialNumber, "wait-for-device", "shell", "echo", "hi"))
    assertEquals("shell:echo hi", opener.opened.receive().service)
    daemon.close()
    // After close, the serial must leave adb devices within 5 seconds.
    withTimeout(5000) { while (daemon.serialNumber in adb("devices")) delay(100) }
  }
}
