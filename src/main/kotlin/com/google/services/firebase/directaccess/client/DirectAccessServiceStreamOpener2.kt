/*
 * Bridges a local adb forwarding daemon to a remote device over one bidirectional gRPC streaming
 * call. Outgoing adb operations become AdbMessage values sent into a coroutine channel that feeds
 * the call's request flow, and incoming DeviceMessage values are collected in a launched coroutine
 * and turned into daemon commands or state changes. connect must run before open or close, because
 * it sets the lateinit fields they use. When either direction of the call completes, close runs
 * once, cancelling the collector, closing the channel and closing the daemon.
 */
package com.google.services.firebase.directaccess.client

import com.android.adblib.AdbOutputChannel
import com.google.cloud.devicestreaming.v1.AdbMessage
import com.google.cloud.devicestreaming.v1.Close
import com.google.cloud.devicestreaming.v1.DeviceMessage
import com.google.cloud.devicestreaming.v1.DirectAccessServiceGrpcKt
import com.google.cloud.devicestreaming.v1.Open
import com.google.cloud.devicestreaming.v1.StatusUpdate
import com.google.cloud.devicestreaming.v1.StreamData
import com.google.cloud.devicestreaming.v1.StreamStatus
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.onCompletion

/** An object knows how to open a stream to the `DirectAccessService`. */
internal class DirectAccessServiceStreamOpener2(
  private val connectionManagerScope: CoroutineScope,
  private val callCreds: CallCredentials,
  private val channel: Channel,
  private val deviceSessionName: DeviceSessionName,
) : StreamOpener {

  /**
   * Set by the first close so teardown runs once; shouldLogComplete also reads it to treat a
   * CANCELLED status as a normal end.
   */
  private val isClosed = AtomicBoolean(false)
  private lateinit var forwardingDaemon: ForwardingDaemon
  /**
   * Created in connect with default capacity, so it is a rendezvous channel: each send suspends
   * until the gRPC call takes the message.
   */
  private lateinit var requestsChannel: kotlinx.coroutines.channels.Channel<AdbMessage>

  private lateinit var responseCollector: Job

  /**
   * Wires both directions before sending anything, so the first Open is sent only after the
   * response collector is running.
   */
  override suspend fun connect(forwardingDaemon: ForwardingDaemon) {
    this.forwardingDaemon = forwardingDaemon

    // TODO: measure the channel best size (unbounded, 0, capacity > 0?)
    requestsChannel = kotlinx.coroutines.channels.Channel()

    val stubWithDeviceIdInMetadata = getStubWithDeviceIdInMetadata(channel)
    // The hook fires when requestsChannel is closed or the flow fails, and reports the sending
    // side; consumeAsFlow allows only one collection, by the call.
    val sendingFlow = requestsChannel.consumeAsFlow().onCompletion { e -> onFlowCompletion(true, e) }
    // The returned flow is cold; the call starts when the launched job collects it.
    val responseFlow = stubWithDeviceIdInMetadata.adbConnect(sendingFlow)

    // Create the instance of the external message handler.
    val messageHandler = DirectAccessDeviceMessageHandler()

    // Launch the streaming call to the gRPC server.
    // (Ownership: This scope is managed by the connectionManagerScope provided at construction.)
    responseCollector = connectionManagerScope.launch {
      // Messages are handled one at a time in arrival order, because onNext blocks until each is
      // dispatched.
      responseFlow
        .onCompletion { e -> onFlowCompletion(false, e) }
        .collect { message -> messageHandler.onNext(message) }
    }

    // Sending one test command to establish a connect. Now that we established a connection,
    // we can just forward upcoming adb commands from the daemon.

    val message = AdbMessage.newBuilder().apply {
      open = Open.newBuilder().apply {
        logger.info("Sending first command to establish a connection.")
        streamId = 0 // 0 for adb protocol connect
        service = "shell:echo 'Establishing a connection'"
      }.build()
    }.build()

    // Suspends until the call consumes the request, since the channel has no buffer.
    requestsChannel.send(message)
  }

  /**
   * Either direction ending tears down the whole opener. For example, a response flow that ends
   * with CANCELLED after close() has set isClosed logs at info, while the same failure before
   * close logs a warning.
   */
  internal fun onFlowCompletion(isSendingFlow: Boolean, e: Throwable?) {
    if (shouldLogComplete(e)) {
      val direction = if (isSendingFlow) "SendStream" else "ReceiveStream"
      logger.info("$direction completed for '${deviceSessionName.resourceName}'")
    } else {
      val activity = if (isSendingFlow) "sending data to device" else "listening to device"
      logger.log(Level.WARNING, "Error $activity '${deviceSessionName.resourceName}'", e)
    }

    close()
  }

  /**
   * Returns true for a normal end, a CancellationException, or a CANCELLED status after close;
   * anything else counts as an error.
   */
  private fun shouldLogComplete(e: Throwable?): Boolean {
    if (e == null) {
      return true
    }

    // Throwables that carry no gRPC status give the UNKNOWN code here, so they are logged as
    // errors unless they are cancellations.
    val status = Status.fromThrowable(e)

    return e is CancellationException ||
            (isClosed.get() && status.code == Status.Code.CANCELLED) // Cancelled because of close()
  }

  /**
   * init sends the Open before the stream is returned, so the remote learns of the stream before
   * any write for it.
   */
  override suspend fun open(
    service: String,
    streamId: Int,
    adbOutputChannel: AdbOutputChannel,
  ): Stream {

    return DirectAccessForwardingStream(service, streamId, adbOutputChannel).apply {
      init()
    }
  }

  override fun close() {
    // Only the first caller gets false and goes on; later calls, including the one made by
    // onFlowCompletion after the channel closes, return at once.
    if (isClosed.getAndSet(true)) {
      return
    }
    // TODO: measure. It's the "this" scope cancel supposed to cancel the inner flow too?
    // Should I call the inner block cancel explicitly?
    responseCollector.cancel()
    // Closing the channel completes the sending flow, whose completion hook calls close again and
    // returns early.
    requestsChannel.close()
    forwardingDaemon.close()
  }

  /**
   * Each call carries the call credentials plus two ASCII headers, the session resource name and
   * the project id.
   */
  private fun getStubWithDeviceIdInMetadata(
    channel: Channel,
  ): DirectAccessServiceGrpcKt.DirectAccessServiceCoroutineStub {
    // TODO: Should this stub be replaced with a field?
    return DirectAccessServiceGrpcKt.DirectAccessServiceCoroutineStub(channel)
      .withCallCredentials(callCreds)
      .withInterceptors(
        MetadataUtils.newAttachHeadersInterceptor(
          Metadata().apply {
            put(
              Metadata.Key.of("X-Omnilab-Session-Name", Metadata.ASCII_STRING_MARSHALLER),
              deviceSessionName.resourceName,
            )
            put(
              Metadata.Key.of("X-Goog-User-Project", Metadata.ASCII_STRING_MARSHALLER),
              deviceSessionName.projectId,
            )
          },
        ),
      )
  }

  /** Implementation of the forwarding stream. */
  private inner class DirectAccessForwardingStream(
    private val service: String,
    private val streamId: Int,
    private val adbOutputChannel: AdbOutputChannel,
  ) : Stream {

    /**
     * The open field is filled through the outer builder's openBuilder, so these values end up in
     * the message that is sent.
     */
    override suspend fun init() {
      requestsChannel.send(
          AdbMessage.newBuilder().apply {
            openBuilder.apply {
              streamId = this@DirectAccessForwardingStream.streamId
              service = this@DirectAccessForwardingStream.service
            }.build()
          }.build()
      )
    }

    /**
     * A StreamData holding only the default Close tells the remote to end this stream id.
     */
    override suspend fun sendClose() {
      val message = AdbMessage.newBuilder().apply {
          streamData = StreamData.newBuilder().apply {
            this.streamId = this@DirectAccessForwardingStream.streamId
            close = Close.getDefaultInstance()
          }.build()
        }.build()

      requestsChannel.send(message)
    }

    override suspend fun sendWrite(command: WriteCommand) {
      val message = AdbMessage.newBuilder().apply {
        streamData = StreamData.newBuilder().apply {
          this.streamId = this@DirectAccessForwardingStream.streamId
          // copyFrom copies the payload, so later changes to the command's array do not alter the
          // queued message.
          data = ByteString.copyFrom(command.payload)
        }.build()
      }.build()
      requestsChannel.send(message)
    }

    /**
     * Writes to the local adb server with the daemon's CRC setting; an IOException is only logged,
     * so one broken local write does not stop response collection.
     */
    override suspend fun receiveCommand(command: StreamCommand) {
      try {
        command.writeTo(
          adbOutputChannel,
          forwardingDaemon.needsCrc32,
        )
      } catch (e: IOException) {
        logger.log(Level.INFO, "Failed to send command to local adb server: $e")
      }
    }
  }

  /**
   * Translates each DeviceMessage into forwarding daemon calls, keyed by the remote stream id.
   */
  inner class DirectAccessDeviceMessageHandler {
    fun onNext(value: DeviceMessage) {
      // runBlocking lets the non-suspending onNext call the suspending handlers, blocking the
      // collector until the daemon takes each command.
      runBlocking {
        // Dispatch the device message by its payload type.
        when (value.contentsCase) {
          // Messages with any other or empty contents are ignored.
          DeviceMessage.ContentsCase.STATUS_UPDATE -> handleStatusUpdate(value.statusUpdate)
          DeviceMessage.ContentsCase.STREAM_STATUS -> handleStreamStatus(value.streamStatus)
          DeviceMessage.ContentsCase.STREAM_DATA -> handleStreamData(value.streamData)
          else -> {}
        }
      }
    }

    internal suspend fun handleStreamStatus(streamStatus: StreamStatus) {
      val streamId = streamStatus.streamId

      // The remote stream id is used for both ids; stream 5 becomes OkayCommand(5, 5).
      forwardingDaemon.receiveRemoteCommand(OkayCommand(streamId, streamId))
    }

    internal suspend fun handleStreamData(streamData: StreamData) {
      // Any other content throws, which ends response collection with an error, so the opener logs
      // a warning and closes.
      when (streamData.contentsCase) {
        StreamData.ContentsCase.DATA -> handleData(streamData)
        StreamData.ContentsCase.CLOSE -> {
          handleClose(streamData)
        }
        else -> throw UnsupportedOperationException()
      }
    }

    private suspend fun handleData(streamData: StreamData) {
      // The payload is copied out of the ByteString into a new array for the daemon.
      forwardingDaemon.receiveRemoteCommand(
        WriteCommand(
          streamData.streamId,
          streamData.streamId,
          streamData.data.toByteArray(),
        ),
      )
    }

    private suspend fun handleClose(streamData: StreamData) {
      forwardingDaemon.receiveRemoteCommand(
        CloseCommand(streamData.streamId, streamData.streamId),
      )
    }

    internal fun handleStatusUpdate(update: StatusUpdate) {
      // MISSING, OFFLINE, unrecognized and any unlisted state all map to OFFLINE; an empty
      // features list is passed as null.
      forwardingDaemon.onStateChanged(
        update.state.let {
          when (it) {
            StatusUpdate.DeviceState.DEVICE -> DeviceState.DEVICE
            StatusUpdate.DeviceState.RECOVERY -> DeviceState.RECOVERY
            StatusUpdate.DeviceState.RESCUE -> DeviceState.RESCUE
            StatusUpdate.DeviceState.SIDELOAD -> DeviceState.SIDELOAD
            StatusUpdate.DeviceState.UNAUTHORIZED -> DeviceState.UNAUTHORIZED
            StatusUpdate.DeviceState.MISSING,
            StatusUpdate.DeviceState.OFFLINE,
            StatusUpdate.DeviceState.UNRECOGNIZED,
            -> DeviceState.OFFLINE
            else -> DeviceState.OFFLINE
          }
        },
        update.features.ifEmpty { null },
      )
    }
  }

  companion object {
    /**
     * Shared by every instance and named after the class's qualified name.
     */
    private val logger =
      Logger.getLogger(
        DirectAccessServiceStreamOpener2::class.qualifiedName,
      )
  }
}
