/*
 * Forwards each upstream value as true if it is non-null, false if null.
 */
package com.google.gct.directaccess.provisioner

import kotlinx.coroutines.flow.FlowCollector

internal class ReservationsCollector<T> (
  private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    collector.emit(value != null)
  }
}
