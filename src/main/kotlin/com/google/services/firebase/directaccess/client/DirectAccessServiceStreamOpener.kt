/*
 * Bridges a local ADB forwarding daemon to a remote device over one bidirectional gRPC adbConnect
 * call. connect must run first: it creates the outgoing message channel, starts the call with
 * session and quota-project headers, launches a collector that turns each incoming DeviceMessage
 * into daemon commands or state changes, and sends an initial Open on stream 0. Every stream made
 * by open sends through that same channel, tagging messages with its streamId. When either
 * direction of the call completes, close runs once, cancelling the collector, closing the request
 * channel and closing the daemon.
 */
package com.google.services.firebase.directaccess.client

import com.android.adblib.AdbOutputChannel
import com.google.devtools.testing.v1.AdbMessage
import com.google.devtools.testing.v1.Close
import com.google.devtools.testing.v1.DeviceMessage
import com.google.devtools.testing.v1.DirectAccessServiceGrpcKt.DirectAccessServiceCoroutineStub
import com.google.devtools.testing.v1.Open
import com.google.devtools.testing.v1.StatusUpdate
import com.google.devtools.testing.v1.StreamData
import com.google.devtools.testing.v1.StreamStatus
import com.google.protobuf.ByteString
import com.google.services.firebase.directaccess.client.device.remote.service.adb.forwardingdaemon.CloseCommand
import com.google.services.firebase.directaccess.client.device.remote.service.adb.forwardingdaemon.DeviceState
import com.google.services.firebase.directaccess.client.device.remote.service.adb.forwardingdaemon.ForwardingDaemon
import com.google.services.firebase.directaccess.client.device.remote.service.adb.forwardingdaemon.OkayCommand
import com.google.services.firebase.directaccess.client.device.remote.service.adb.forwardingdaemon.Stream
import com.google.services.firebase.directaccess.client.device.remote.service.adb.forwardingdaemon.StreamCommand
import com.google.services.firebase.directaccess.client.device.remote.service.adb.forwardingdaemon.StreamOpener
import com.google.services.firebase.directaccess.client.device.remote.service.adb.forwardingdaemon.WriteCommand
import com.google.services.firebase.directaccess.client.model.DeviceSessionName
import io.grpc.CallCredentials
import io.grpc.Channel
import io.grpc.Metadata
import io.grpc.Status
import io.grpc.stub.MetadataUtils
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class DirectAccessServiceStreamOpener(
  private val connectionManagerScope: CoroutineScope,
  private val callCreds: CallCredentials,
  private val channel: Channel,
  private val deviceSessionName: DeviceSessionName,
) : StreamOpener {

  /**
   * Makes close run its teardown once, and lets shouldLogComplete treat a CANCELLED status as
   * normal only after close has started.
   */
  private val isClosed = AtomicBoolean()

  /**
   * This and the two lateinit fields below are set only in connect; calling open or close before
   * connect throws UninitializedPropertyAccessException.
   */
  private lateinit var forwardingDaemon: ForwardingDaemon

  private lateinit var requestsChannel: kotlinx.coroutines.channels.Channel<AdbMessage>

  private lateinit var responseCollector: Job

  override suspend fun connect(forwardingDaemon: ForwardingDaemon) {
    this.forwardingDaemon = forwardingDaemon

    // Default capacity is rendezvous, so each send suspends until the gRPC call takes the message;
    // consumeAsFlow also means the flow can be collected only once.
    requestsChannel = kotlinx.coroutines.channels.Channel()
    val stub = getStubWithDeviceIdInMetadata(channel)

    val responseFlow =
      stub
        .adbConnect(
          requestsChannel.consumeAsFlow().onCompletion { onFlowCompletion(isSendingFlow = true, it) }
        )
    val handler = DirectAccessDeviceMessageHandler()

    // Runs in connectionManagerScope, so collection continues after connect returns and ends only
    // through cancellation or stream completion.
    responseCollector =
      connectionManagerScope.launch {
        responseFlow
          .onCompletion { onFlowCompletion(isSendingFlow = false, it) }
          .collect { handler.onNext(it) }
      }

    // With the rendezvous channel, connect does not return until the call has taken this first
    // Open.
    requestsChannel.send(
      AdbMessage.newBuilder()
        .setOpen(
          Open.newBuilder()
            .also {
              logger.info("Sending first command to establish a connection.")
              // Stream 0 is reserved for this connection probe; streams from open use the ids the
              // daemon gives them.
              it.setStreamId(0)
              it.setService("shell:echo 'Establishing a connection'")
            }
            .build()
        )
        .build()
    )
  }

  /**
   * Both directions end here; since close is guarded by isClosed, whichever completes first tears
   * everything down and the later call does nothing.
   */
  private fun onFlowCompletion(isSendingFlow: Boolean, throwable: Throwable?) {
    if (shouldLogComplete(throwable)) {
      logger.info("${if (isSendingFlow) "SendStream" else "ReceiveStream"} completed for '${deviceSessionName.resourceName}'")
    } else {
      logger.log(
        Level.WARNING,
        "Error ${if (isSendingFlow) "sending data to" else "listening to"} device '${deviceSessionName.resourceName}'",
        throwable
      )
    }
    close()
  }

  /**
   * Checks if the given [throwable] is a normal cancellation or termination of the flow.
   *
   * @param throwable The throwable to check, or null if the flow completed successfully.
   * @return `true` if the completion is a normal cancellation or termination; `false` otherwise.
   */
  private fun shouldLogComplete(throwable: Throwable?) =
    // Test if there was any error, if undefined then treat as success.
    if (throwable == null) true
    // Test if the exception was thrown by cancel().
    else if (throwable is CancellationException) true
    // Check if the calls were cancelled.
    else
      Status.fromThrowable(throwable).let {
        // A CANCELLED status after close() logs at info; the same status before close logs a
        // warning, as does any other status code.
        return@let it.code == Status.Code.CANCELLED && isClosed.get()
      }

  override suspend fun open(
    service: String,
    streamId: Int,
    adbOutputChannel: AdbOutputChannel,
  ): Stream =
    DirectAccessForwardingStream(service, streamId, adbOutputChannel).also {
      // init sends the Open before the stream is returned, so the remote side sees the Open ahead
      // of any write or close for that id.
      it.init()
    }

  override fun close() {
    // getAndSet makes a concurrent or repeated call return early.
    if (isClosed.getAndSet(true)) {
      return
    }

    // Cancelling the collector first stops new device messages reaching the daemon before it is
    // closed.
    responseCollector.cancel()
    requestsChannel.close()
    forwardingDaemon.close()
  }

  private fun getStubWithDeviceIdInMetadata(
    channel: Channel
  ): DirectAccessServiceCoroutineStub {
    // Set the `X-FTL-Session-Name` and `X-Goog-User-Project` metadata headers.
    val deviceIdHeader = Metadata.Key.of("X-FTL-Session-Name", Metadata.ASCII_STRING_MARSHALLER)
    // Both header values are sent with the ASCII marshaller.
    val quotaProjectHeader = Metadata.Key.of("X-Goog-User-Project", Metadata.ASCII_STRING_MARSHALLER)
    val metadata = Metadata()
    metadata.put(deviceIdHeader, deviceSessionName.resourceName)
    metadata.put(quotaProjectHeader, deviceSessionName.projectId)
    return DirectAccessServiceCoroutineStub(channel)
      .withCallCredentials(callCreds)
      .withInterceptors(MetadataUtils.newAttachHeadersInterceptor(metadata))
  }

  private inner class DirectAccessForwardingStream(
    private val service: String,
    private val streamId: Int,
    private val adbOutputChannel: AdbOutputChannel,
  ) : Stream {
    override suspend fun init() {
      requestsChannel.send(
        AdbMessage.newBuilder()
          .setOpen(
            Open.newBuilder()
              .setStreamId(streamId)
              .setService(service)
              .build()
          )
          .build()
      )
    }

    override suspend fun sendClose() {
      requestsChannel.send(
        AdbMessage.newBuilder()
          .setStreamData(
            StreamData.newBuilder()
                .setStreamId(streamId)
              .setClose(Close.getDefaultInstance())
              .build()
          )
          .build()
      )
    }

    override suspend fun sendWrite(command: WriteCommand) {
      requestsChannel.send(
        AdbMessage.newBuilder()
          .setStreamData(
            StreamData.newBuilder()
                .setStreamId(streamId)
              .setData(ByteString.copyFrom(command.payload))
              .build()
          )
          .build()
      )
    }

    override suspend fun receiveCommand(command: StreamCommand) {
      try {
        // An IOException is only logged, so a failed write to the local adb server leaves the
        // remote session and other streams running.
        command.writeTo(adbOutputChannel, forwardingDaemon.needsCrc32)
      } catch (ex: IOException) {
        logger.log(Level.INFO, "Failed to send command to local adb server: $ex")
      }
    }
  }

  inner class DirectAccessDeviceMessageHandler {
    fun onNext(value: DeviceMessage) {
      // runBlocking lets the collector call suspending daemon methods, and blocks its thread until
      // each message is handed over, so incoming messages are processed one at a time in order.
      runBlocking {
        when (value.messageCase) {
          DeviceMessage.MessageCase.OKAY -> handleStreamStatus(value.okay)
          DeviceMessage.MessageCase.STREAM_DATA -> handleStreamData(value.streamData)
          DeviceMessage.MessageCase.STATUS_UPDATE -> handleStatusUpdate(value.statusUpdate)
          else -> throw UnsupportedOperationException()
        }
      }
    }

    private suspend fun handleStreamStatus(streamStatus: StreamStatus) =
      forwardingDaemon.receiveRemoteCommand(
        OkayCommand(streamStatus.streamId, streamStatus.streamId)
      )

    private suspend fun handleStreamData(streamData: StreamData) =
      when (streamData.contentsCase) {
        // Data bytes are copied out of the ByteString into a new array for the daemon.
        StreamData.ContentsCase.DATA -> handleData(streamData)
        StreamData.ContentsCase.CLOSE -> handleClose(streamData)
        else -> throw UnsupportedOperationException()
      }

    private suspend fun handleData(streamData: StreamData) =
      forwardingDaemon.receiveRemoteCommand(
        WriteCommand(
          streamData.streamId,
          streamData.streamId,
          streamData.data.toByteArray()
        ))

    private suspend fun handleClose(streamData: StreamData) =
      forwardingDaemon.receiveRemoteCommand(
        CloseCommand(streamData.streamId, streamData.streamId))

    /**
     * The remote state is mapped onto the daemon's DeviceState; an empty feature list reaches the
     * daemon as null.
     */
    private fun handleStatusUpdate(update: StatusUpdate) =
      forwardingDaemon.onStateChanged(
        when (update.state) {
          StatusUpdate.DeviceState.RECOVERY -> DeviceState.RECOVERY
          StatusUpdate.DeviceState.RESCUE -> DeviceState.RESCUE
          StatusUpdate.DeviceState.SIDELOAD -> DeviceState.SIDELOAD
          StatusUpdate.DeviceState.DEVICE -> DeviceState.DEVICE
          StatusUpdate.DeviceState.UNAUTHORIZED -> DeviceState.UNAUTHORIZED
          // OFFLINE, MISSING, UNRECOGNIZED and any other value not listed above all map to
          // OFFLINE.
          StatusUpdate.DeviceState.OFFLINE,
          StatusUpdate.DeviceState.MISSING,
          StatusUpdate.DeviceState.UNRECOGNIZED -> DeviceState.OFFLINE
          else -> DeviceState.OFFLINE
        },
        update.features.ifEmpty {
          // Empty features are passed on as null.
          null
        }
      )
  }

  companion object {
    /**
     * One logger shared by all instances, named after the class's qualified name.
     */
    private val logger = Logger.getLogger(DirectAccessServiceStreamOpener::class.qualifiedName)
  }
}
