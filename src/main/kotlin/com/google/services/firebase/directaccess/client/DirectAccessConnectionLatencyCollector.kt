package com.google.services.firebase.directaccess.client

import com.google.services.firebase.directaccess.client.device.remote.service.adb.forwardingdaemon.ForwardingDaemon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.ceil
import kotlin.math.max

/**
 * Provides a Latency Collection tool for [DirectAccessConnection].
 *
 * @property scope A coroutine scope used for managing the collection process.
 */
class DirectAccessConnectionLatencyCollector(private val scope: CoroutineScope){
    /**
     * Appended by the collector coroutine and sorted in place when metrics are read, so every
     * access after setup is under this list's lock.
     */
    internal val latencyDataPoints = mutableListOf<Int>()
    private var collectorJob : Job? = null
    internal var forwardingDaemon: ForwardingDaemon? = null
        set(value) {
            field = value
            // Cancelling first keeps a single collector running; setting null cancels it and
            // starts a job that ends at once.
            collectorJob?.cancel()
            collectorJob = startLatencyCollection(scope)
        }

    /**
     * Start collecting latency metrics when forwardingDaemon is set.
     */
    private fun startLatencyCollection(scope: CoroutineScope) = scope.launch {
        // With no daemon or flow, nothing is collected and the job completes.
        forwardingDaemon?.roundTripLatencyMsFlow?.collect { latency ->
            synchronized(latencyDataPoints) { latencyDataPoints.add(latency) }
        }
    }

    /**
     * Returns the latency metrics collected so far.
     * The percentiles are computed using the nearest-rank method.
     */
    fun getLatencyMetrics(): DirectAccessConnectionMetrics {
        if (latencyDataPoints.isEmpty()) { return DirectAccessConnectionMetrics() }
        return calculateMetrics()
    }

    private fun calculateMetrics(): DirectAccessConnectionMetrics {
        return synchronized(latencyDataPoints) {
            // Sorting in place under the same lock keeps the collector from adding while indices
            // are read; later samples are appended unsorted and re-sorted on the next call.
            latencyDataPoints.sort()

            DirectAccessConnectionMetrics(
                latencyDataPoints.last(),
                getPercentile(50),
                getPercentile(90)
            )
        }
    }

    /**
     * Returns the approximate threshold value x associated with a given percentile,
     *  meaning p percent of the observed values are less than or equal to x. We compute this
     * by taking the ceiling of (percentile * #observed values / 100) to determine the occurrence of
     * x in the aggregated data points. Entries are zero based therefore we decrement by 1.
     */
    private fun getPercentile(percentile: Int) : Int {
        // For 10 samples, p90 gives ceil(9.0) = 9, so index 8; for 3 samples, p50 gives ceil(1.5)
        // = 2, so index 1.
        val idx = ceil((percentile.toDouble() * latencyDataPoints.size) / 100).toInt()
        return latencyDataPoints[max(0, idx - 1)]
    }
}
