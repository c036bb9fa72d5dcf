package com.google.services.firebase.directaccess.client.device.remote.service.adb.forwardingdaemon

import com.android.adblib.AdbOutputChannel

/** Opens streams to a remote device on behalf of a [ForwardingDaemon]. */
interface StreamOpener {
  /** Connects to the remote device; the opener reports back through [forwardingDaemon]. */
  suspend fun connect(forwardingDaemon: ForwardingDaemon)

  /** Opens [service] on the remote device; the stream writes its answers to [adbOutputChannel]. */
  suspend fun open(service: String, streamId: Int, adbOutputChannel: AdbOutputChannel): Stream

  fun close()
}

/** One adb stream between the local adb server and the remote device. */
interface Stream {
  /** Sends the OPEN of this stream to the remote device. */
  suspend fun init()

  /** Forwards a CLSE of the local adb server to the remote device. */
  suspend fun sendClose()

  /** Forwards a WRTE of the local adb server to the remote device. */
  suspend fun sendWrite(command: WriteCommand)

  /** Passes a command of the remote device on to the local adb server. */
  suspend fun receiveCommand(command: StreamCommand)
}
