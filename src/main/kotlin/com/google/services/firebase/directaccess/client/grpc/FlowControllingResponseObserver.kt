/*
 * Makes request sending wait until the gRPC call is ready. beforeStart registers an onReady
 * handler that signals a shared condition, and the wrapper's onNext re-checks isReady under that
 * lock before forwarding; errors and completion pass straight through.
 */
package com.google.services.firebase.directaccess.client.grpc

import io.grpc.stub.ClientCallStreamObserver
import io.grpc.stub.ClientResponseObserver
import io.grpc.stub.StreamObserver
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal abstract class FlowControllingResponseObserver<ReqT, RespT> :
  ClientResponseObserver<ReqT, RespT> {

  private val sendLock = ReentrantLock(true)
  private val sendReady = sendLock.newCondition()

  fun wrapStreamObserver(delegate: ClientCallStreamObserver<ReqT>): StreamObserver<ReqT> =
    object : StreamObserver<ReqT> {
      override fun onNext(value: ReqT) {
        // Synchronized to guarantee non-concurrent calls to onNext(), which is not thread-safe.
        synchronized(this) {
          sendLock.withLock {
            // Loops because a wake-up may come spuriously or while the call is still not ready.
            while (!delegate.isReady()) {
              // Wait for the onReady() callback to signal that the rpc channel is ready
              sendReady.await()
            }
          }
          delegate.onNext(value)
        }
      }

      override fun onError(t: Throwable) {
        delegate.onError(t)
      }

      override fun onCompleted() {
        delegate.onCompleted()
      }
    }

  override fun beforeStart(requestStream: ClientCallStreamObserver<ReqT>) {
    // Without this handler, an onNext waiting above would not be woken when the call becomes
    // ready.
    requestStream.setOnReadyHandler { sendLock.withLock { sendReady.signalAll() } }
  }
}
