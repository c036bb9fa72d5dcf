package com.google.services.firebase.directaccess.client.device.remote.service.adb.forwardingdaemon

import com.android.adblib.AdbOutputChannel
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** An adb transport packet of one stream; [localId] is the device's stream id, [remoteId] the host's. */
sealed class StreamCommand(val localId: Int, val remoteId: Int) {
  abstract suspend fun writeTo(channel: AdbOutputChannel, needsCrc32: Boolean)
}

class OkayCommand(localId: Int, remoteId: Int) : StreamCommand(localId, remoteId) {
  override suspend fun writeTo(channel: AdbOutputChannel, needsCrc32: Boolean) =
    writePacket(channel, A_OKAY, localId, remoteId, ByteArray(0), needsCrc32)
}

class WriteCommand(localId: Int, remoteId: Int, val payload: ByteArray) :
  StreamCommand(localId, remoteId) {
  override suspend fun writeTo(channel: AdbOutputChannel, needsCrc32: Boolean) =
    writePacket(channel, A_WRTE, localId, remoteId, payload, needsCrc32)
}

class CloseCommand(localId: Int, remoteId: Int) : StreamCommand(localId, remoteId) {
  override suspend fun writeTo(channel: AdbOutputChannel, needsCrc32: Boolean) =
    writePacket(channel, A_CLSE, localId, remoteId, ByteArray(0), needsCrc32)
}

internal const val A_CNXN = 0x4e584e43
internal const val A_OPEN = 0x4e45504f
internal const val A_OKAY = 0x59414b4f
internal const val A_WRTE = 0x45545257
internal const val A_CLSE = 0x45534c43
/** First protocol version whose packets carry no data check. */
internal const val A_VERSION_SKIP_CHECKSUM = 0x01000001

/**
 * Writes one packet in one buffer: the 24-byte little-endian header (command, arg0, arg1, data
 * length, data check, magic) and the payload. The data check adb uses is the sum of the payload's
 * bytes.
 */
internal suspend fun writePacket(
  channel: AdbOutputChannel,
  command: Int,
  arg0: Int,
  arg1: Int,
  payload: ByteArray,
  needsCrc32: Boolean,
) {
  val check = if (needsCrc32) payload.sumOf { it.toInt() and 0xff } else 0
  val buffer = ByteBuffer.allocate(24 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
  buffer.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.size).putInt(check)
  buffer.putInt(command.inv()).put(payload).flip()
  channel.writeExactly(buffer)
}
