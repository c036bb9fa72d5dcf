/*
 * Checks the exact bytes StreamCommand writes for a WRTE with a data check and for a CLSE without
 * one. The channel copies every byte it is given into a buffer, and the buffer is compared as hex.
 */
package com.google.services.firebase.directaccess.client.device.remote.service.adb.forwardingdaemon

import com.android.adblib.AdbOutputChannel
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class StreamCommandTest {
  @Test
  fun framesPacketsWithAndWithoutDataCheck() = runBlocking {
    val bytes = ByteArrayOutputStream()
    val channel = object : AdbOutputChannel {
      override suspend fun writeBuffer(buffer: ByteBuffer, timeout: Long, unit: TimeUnit) {
        while (buffer.hasRemaining()) bytes.write(buffer.get().toInt())
      }

      override fun close() {}
    }
    // 0xff counts as 255 unsigned, so the check is 0x68 + 0xff = 0x167, written little endian as
    // 67010000.
    WriteCommand(3, 7, byteArrayOf(0x68, 0xff.toByte())).writeTo(channel, needsCrc32 = true)
    CloseCommand(3, 7).writeTo(channel, needsCrc32 = false)
    // WRTE: command, ids 3 and 7, length 2, check 0x68 + 0xff, magic ~command, payload.
    val wrte = "57525445 03000000 07000000 02000000 67010000 a8adabba 68ff"
    // With no payload, length and check are both 0 and only the header is written.
    val clse = "434c5345 03000000 07000000 00000000 00000000 bcb3acba"
    // Each byte becomes two lowercase hex digits, in the order written.
    assertEquals("$wrte $clse".replace(" ", ""), bytes.toByteArray().joinToString("") { "%02x".format(it) })
  }
}
