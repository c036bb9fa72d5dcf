/*
 * Manages Direct Access reservations over gRPC blocking stubs for two API generations. Each public
 * class wraps its stub with call credentials for the bearer token and an interceptor for the
 * project header, then passes the stub's five session methods as function references to the base
 * class. The base class builds every request under the project's parent path and shares one polled
 * StateFlow per reservation name. Extending a reservation and cancelling it with a grace period
 * both end in the same update of expire_time.
 */
package com.google.services.firebase.directaccess.client

import com.google.cloud.devicestreaming.v1.AndroidDevice
import com.google.cloud.devicestreaming.v1.CancelDeviceSessionRequest
import com.google.cloud.devicestreaming.v1.CreateDeviceSessionRequest
import com.google.cloud.devicestreaming.v1.DeviceSession
import com.google.cloud.devicestreaming.v1.DirectAccessServiceGrpc
import com.google.cloud.devicestreaming.v1.GetDeviceSessionRequest
import com.google.cloud.devicestreaming.v1.ListDeviceSessionsRequest
import com.google.cloud.devicestreaming.v1.ListDeviceSessionsResponse
import com.google.cloud.devicestreaming.v1.UpdateDeviceSessionRequest
import com.google.protobuf.FieldMask
import com.google.protobuf.Timestamp
import io.grpc.Channel
import io.grpc.Metadata
import io.grpc.stub.AbstractStub
import io.grpc.stub.MetadataUtils
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import com.google.devtools.testing.v1.DirectAccessServiceGrpc as OldDirectAccessServiceGrpc

val AUTHORIZATION_METADATA_KEY: Metadata.Key<String> =
  Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER)

/**
 * Uses GOOGLE_USER_PROJECT_KEY, so gRPC calls carry the same project header that CloudClient sets
 * on its HTTP requests.
 */
private val USER_PROJECT_METADATA_KEY = Metadata.Key.of(GOOGLE_USER_PROJECT_KEY, Metadata.ASCII_STRING_MARSHALLER)

/** The stub with the bearer token and the quota project on every call. */
private fun <S : AbstractStub<S>> S.authorized(cloudProjectId: String, oAuthTokenFetcher: () -> String?): S =
  withCallCredentials(TokenCallCredentials(oAuthTokenFetcher))
    .withInterceptors(
      MetadataUtils.newAttachHeadersInterceptor(Metadata().apply { put(USER_PROJECT_METADATA_KEY, cloudProjectId) })
    )

/** Reservations through the Device Streaming API. */
class DirectAccessReservationManagerImpl2 private constructor(
  cloudProjectId: String,
  scope: CoroutineScope,
  stub: DirectAccessServiceGrpc.DirectAccessServiceBlockingStub,
) : BaseDirectAccessReservationManager(
  cloudProjectId, scope, stub::listDeviceSessions, stub::createDeviceSession, stub::getDeviceSession,
  stub::updateDeviceSession, stub::cancelDeviceSession,
) {
  // The stub is built on the channel and authorized before it reaches the private constructor.
  constructor(cloudProjectId: String, scope: CoroutineScope, channel: Channel, oAuthTokenFetcher: () -> String?) :
    this(cloudProjectId, scope, DirectAccessServiceGrpc.newBlockingStub(channel).authorized(cloudProjectId, oAuthTokenFetcher))
}

/** Reservations through the old Direct Access API. */
class DirectAccessReservationManagerImpl private constructor(
  cloudProjectId: String,
  scope: CoroutineScope,
  stub: OldDirectAccessServiceGrpc.DirectAccessServiceBlockingStub,
) : BaseDirectAccessReservationManager(
  cloudProjectId, scope, stub::listDeviceSessions, stub::createDeviceSession, stub::getDeviceSession,
  stub::updateDeviceSession, stub::cancelDeviceSession,
) {
  /**
   * The old stub's methods fit the same function types, so both classes share every request the
   * base class builds.
   */
  constructor(cloudProjectId: String, scope: CoroutineScope, channel: Channel, oAuthTokenFetcher: () -> String?) :
    this(cloudProjectId, scope, OldDirectAccessServiceGrpc.newBlockingStub(channel).authorized(cloudProjectId, oAuthTokenFetcher))
}

/** The reservation logic of both APIs, over their five session calls. */
abstract class BaseDirectAccessReservationManager(
  cloudProjectId: String,
  private val scope: CoroutineScope,
  private val list: (ListDeviceSessionsRequest) -> ListDeviceSessionsResponse,
  private val create: (CreateDeviceSessionRequest) -> DeviceSession,
  private val get: (GetDeviceSessionRequest) -> DeviceSession,
  private val update: (UpdateDeviceSessionRequest) -> DeviceSession,
  private val cancel: (CancelDeviceSessionRequest) -> Any,
) : DirectAccessReservationManager {
  /**
   * For example, the project id "demo" gives "projects/demo", the parent for listing and creating.
   */
  private val parent = "projects/$cloudProjectId"
  /**
   * Flows stay here after their session closes, so later calls get the final value without
   * starting another poller.
   */
  private val flows = ConcurrentHashMap<String, StateFlow<DeviceSession>>()

  /**
   * A single list call with no page token, so the result is what that one response holds.
   */
  override fun listReservations(): List<DeviceSession> =
    list(ListDeviceSessionsRequest.newBuilder().setParent(parent).build()).deviceSessionsList

  /**
   * Only the model and version ids are set; the name of the returned session is what
   * findOrCreateReservation hands back.
   */
  override fun createReservation(codename: String, api: String): DeviceSession =
    create(
      CreateDeviceSessionRequest.newBuilder()
        .setParent(parent)
        .setDeviceSession(
          DeviceSession.newBuilder().setAndroidDevice(
            AndroidDevice.newBuilder().setAndroidModelId(codename).setAndroidVersionId(api)
          )
        )
        .build()
    )

  /**
   * computeIfAbsent runs the mapping at most once per name; if the first get throws, for example
   * NOT_FOUND, nothing is stored and the next call tries again.
   */
  override fun fetchReservationFlow(reservationName: String): StateFlow<DeviceSession> =
    flows.computeIfAbsent(reservationName) {
      // The first value is fetched on the calling thread, so the flow already holds the current
      // session when it is returned.
      val flow = MutableStateFlow(getReservation(reservationName))
      // Polls until the session is closed; a closed session does not change any more.
      scope.launch(Dispatchers.IO) {
        // The state is checked before each wait, so a session that is already closed starts no
        // polling.
        while (!flow.value.state.isClosed) {
          // One poll per second; monitorConnection waits 2000 ms after the daemon closes, which
          // leaves room for at least one poll.
          delay(1000)
          // StateFlow drops values equal to the current one, so collectors see only changes; an
          // exception from this call ends the loop, and the flow keeps its last value.
          flow.value = getReservation(reservationName)
        }
      }
      flow
    }

  /**
   * EXTEND is the only extend type, so extendType is not read.
   */
  override fun extendReservation(
    reservationName: String,
    duration: Duration,
    extendType: DirectAccessReservationManager.ReservationExtendType,
  ) {
    // A fresh get, not the cached flow, so the extension counts from the current expiry: 12:00:00
    // plus 30 minutes gives 12:30:00.
    val expireTime = getReservation(reservationName).expireTime
    // Nanos are kept: 1000 s and 500 ns plus 60 s gives 1060 s and 500 ns.
    setExpireTime(reservationName, Instant.ofEpochSecond(expireTime.seconds, expireTime.nanos.toLong()) + duration)
  }

  override fun cancelReservation(reservationName: String, withGracePeriod: Boolean) {
    if (withGracePeriod) {
      // The expiry becomes now plus five minutes whatever it was before, so
      // expiryLessThanGracePeriod reads true afterwards.
      setExpireTime(reservationName, Instant.now() + GRACE_PERIOD_DURATION)
    } else {
      // The response is dropped; cancel returns Any so that both stubs' return types fit.
      cancel(CancelDeviceSessionRequest.newBuilder().setName(reservationName).build())
    }
  }

  /**
   * Blocks until the call returns; the poller makes this call on Dispatchers.IO.
   */
  private fun getReservation(name: String) = get(GetDeviceSessionRequest.newBuilder().setName(name).build())

  private fun setExpireTime(name: String, time: Instant) {
    // The mask limits the update to expire_time, so the other fields, which are unset in this
    // message, are not written.
    update(
      UpdateDeviceSessionRequest.newBuilder()
        .setDeviceSession(
          DeviceSession.newBuilder()
            .setName(name)
            .setExpireTime(Timestamp.newBuilder().setSeconds(time.epochSecond).setNanos(time.nano))
        )
        .setUpdateMask(FieldMask.newBuilder().addPaths("expire_time"))
        .build()
    )
  }
}
