/*
 * Turns a nullable list flow into a Boolean flow that is true whenever a list, even an empty one,
 * is present.
 */
package com.google.gct.directaccess.provisioner

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReservationsFlow (
  private val flow: Flow<List<*>?>
) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    flow.collect(ReservationsCollector(collector))
  }
}
