/* Stand-in for Google's Direct Access servers: the Device Streaming API and the old testing API,
 * both served from the same device sessions. */
package standin.google

import com.google.cloud.devicestreaming.v1.AdbMessage
import com.google.cloud.devicestreaming.v1.CancelDeviceSessionRequest
import com.google.cloud.devicestreaming.v1.Close
import com.google.cloud.devicestreaming.v1.CreateDeviceSessionRequest
import com.google.cloud.devicestreaming.v1.DeviceMessage
import com.google.cloud.devicestreaming.v1.DirectAccessServiceGrpcKt
import com.google.cloud.devicestreaming.v1.GetDeviceSessionRequest
import com.google.cloud.devicestreaming.v1.ListDeviceSessionsRequest
import com.google.cloud.devicestreaming.v1.Okay
import com.google.cloud.devicestreaming.v1.StatusUpdate
import com.google.cloud.devicestreaming.v1.UpdateDeviceSessionRequest
import com.google.devtools.testing.v1.AdbMessage as OldAdbMessage
import com.google.devtools.testing.v1.Close as OldClose
import com.google.devtools.testing.v1.DeviceMessage as OldDeviceMessage
import com.google.devtools.testing.v1.DirectAccessServiceGrpcKt as OldGrpcKt
import com.google.devtools.testing.v1.StatusUpdate as OldStatusUpdate
import com.google.protobuf.ByteString
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import standin.google.AdbEvent.Kind

internal class DirectAccessService(private val sessions: DeviceSessions) :
  DirectAccessServiceGrpcKt.DirectAccessServiceCoroutineImplBase() {
  override suspend fun createDeviceSession(request: CreateDeviceSessionRequest) = sessions.create(request)
  override suspend fun listDeviceSessions(request: ListDeviceSessionsRequest) = sessions.list(request)
  override suspend fun getDeviceSession(request: GetDeviceSessionRequest) = sessions.get(request)
  override suspend fun cancelDeviceSession(request: CancelDeviceSessionRequest) = sessions.cancel(request)
  override suspend fun updateDeviceSession(request: UpdateDeviceSessionRequest) = sessions.update(request)

  override fun adbConnect(requests: Flow<AdbMessage>): Flow<DeviceMessage> =
    sessions.adbConnect("X-Omnilab-Session-Name", requests.map {
      when {
        it.hasOpen() -> AdbEvent(Kind.OPEN, it.open.streamId, it.open.service)
        it.streamData.hasClose() -> AdbEvent(Kind.CLOSE, it.streamData.streamId)
        else -> AdbEvent(Kind.WRITE, it.streamData.streamId, data = it.streamData.data.toByteArray())
      }
    }).map { event ->
      DeviceMessage.newBuilder().apply {
        when (event.kind) {
          // The device is reported ready as soon as the stream starts, with "cmd" as its only
          // feature, whereas a real Android device lists many more adb features.
          Kind.STATUS -> statusUpdateBuilder.setState(StatusUpdate.DeviceState.DEVICE).setFeatures(event.text)
          Kind.OKAY -> streamStatusBuilder.setStreamId(event.id).setOkay(Okay.getDefaultInstance())
          Kind.WRITE -> streamDataBuilder.setStreamId(event.id).setData(ByteString.copyFrom(event.data))
          Kind.CLOSE -> streamDataBuilder.setStreamId(event.id).setClose(Close.getDefaultInstance())
          Kind.OPEN -> {}
        }
      }.build()
    }
}

internal class OldDirectAccessService(private val sessions: DeviceSessions) :
  OldGrpcKt.DirectAccessServiceCoroutineImplBase() {
  override suspend fun createDeviceSession(request: CreateDeviceSessionRequest) = sessions.create(request)
  override suspend fun listDeviceSessions(request: ListDeviceSessionsRequest) = sessions.list(request)
  override suspend fun getDeviceSession(request: GetDeviceSessionRequest) = sessions.get(request)
  override suspend fun cancelDeviceSession(request: CancelDeviceSessionRequest) = sessions.cancel(request)
  override suspend fun updateDeviceSession(request: UpdateDeviceSessionRequest) = sessions.update(request)

  override fun adbConnect(requests: Flow<OldAdbMessage>): Flow<OldDeviceMessage> =
    sessions.adbConnect("X-FTL-Session-Name", requests.map {
      when {
        it.hasOpen() -> AdbEvent(Kind.OPEN, it.open.streamId, it.open.service)
        it.streamData.hasClose() -> AdbEvent(Kind.CLOSE, it.streamData.streamId)
        else -> AdbEvent(Kind.WRITE, it.streamData.streamId, data = it.streamData.data.toByteArray())
      }
    }).map { event ->
      OldDeviceMessage.newBuilder().apply {
        when (event.kind) {
          Kind.STATUS -> statusUpdateBuilder.setState(OldStatusUpdate.DeviceState.DEVICE).setFeatures(event.text)
          Kind.OKAY -> okayBuilder.setStreamId(event.id)
          Kind.WRITE -> streamDataBuilder.setStreamId(event.id).setData(ByteString.copyFrom(event.data))
          Kind.CLOSE -> streamDataBuilder.setStreamId(event.id).setClose(OldClose.getDefaultInstance())
          Kind.OPEN -> {}
        }
      }.build()
    }
}
