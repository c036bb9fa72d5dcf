/*
 * Adds an OAuth bearer Authorization header to each gRPC call, with the token taken from the
 * supplied fetcher on the call's executor.
 */
package com.google.services.firebase.directaccess.client

import io.grpc.CallCredentials
import io.grpc.Metadata
import io.grpc.Status
import java.util.concurrent.Executor
import java.util.logging.Level
import java.util.logging.Logger

class TokenCallCredentials(private val tokenFetcher: () -> String?) : CallCredentials() {
  override fun applyRequestMetadata(
    requestInfo: RequestInfo,
    executor: Executor,
    applier: MetadataApplier
  ) {
    executor.execute {
      try {
        // A null token counts as not authenticated.
        val token = tokenFetcher() ?: throw Status.UNAUTHENTICATED.asException()
        // Use the token to construct metadata
        val headers = Metadata()
        headers.put(AUTHORIZATION_METADATA_KEY, "Bearer $token")
        applier.apply(headers)
      } catch (e: Throwable) {
        // Handle token retrieval errors
        val status = Status.fromThrowable(e)
        // UNAUTHENTICATED failures are passed on unchanged. Any other error is logged and still
        // reported as UNAUTHENTICATED, with the original exception as its cause.
        if (status.code == Status.UNAUTHENTICATED.code) { // Not authenticated status code
          applier.fail(status)
        } else {
          Logger.getLogger(TokenCallCredentials::class.qualifiedName)
            .log(Level.SEVERE, "Error applying header", e)
          applier.fail(Status.UNAUTHENTICATED.withCause(e))
        }
      }
    }
  }

  /**
   * Empty override that the CallCredentials base class requires.
   */
  override fun thisUsesUnstableApi() {}
}
