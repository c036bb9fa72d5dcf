package com.google.services.firebase.directaccess.client

import com.google.cloud.devicestreaming.v1.AndroidDevice
import com.google.cloud.devicestreaming.v1.DeviceSession
import com.google.cloud.devicestreaming.v1.DeviceSession.SessionState
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import org.junit.Assert.assertEquals
import org.junit.Test

class ReservationRulesTest {
  @Test
  fun onlyRequestedPendingAndActiveAreOpen() {
    val open = setOf(SessionState.REQUESTED, SessionState.PENDING, SessionState.ACTIVE)
    // UNRECOGNIZED is skipped, and every other state must be closed exactly when it is not one of
    // the three open ones.
    SessionState.values().filter { it != SessionState.UNRECOGNIZED }.forEach {
      assertEquals(it.name, it !in open, it.isClosed)
    }
  }

  @Test
  fun findOrCreateReusesOnlyAnOpenMatchingReservation() {
    fun session(name: String, model: String, state: SessionState) = DeviceSession.newBuilder().setName(name).setState(state)
      .setAndroidDevice(AndroidDevice.newBuilder().setAndroidModelId(model).setAndroidVersionId("34")).build()
    val manager = object : DirectAccessReservationManager {
      val created = mutableListOf<String>()
      override fun listReservations() = listOf(
        session("closed", "oriole", SessionState.FINISHED),
        session("other", "husky", SessionState.ACTIVE),
        session("open", "oriole", SessionState.PENDING),
      )
      override fun createReservation(codename: String, api: String) =
        session("new-$codename-$api", codename, SessionState.REQUESTED).also { created += it.name }
      override fun fetchReservationFlow(reservationName: String): StateFlow<DeviceSession> = TODO()
      override fun extendReservation(reservationName: String, duration: Duration, extendType: DirectAccessReservationManager.ReservationExtendType) = TODO()
      override fun cancelReservation(reservationName: String, withGracePeriod: Boolean) = TODO()
    }
    // The pending oriole on API 34 is reused, paired with 0, and the finished one is passed over.
    assertEquals(Pair("open", 0L), manager.findOrCreateReservation("oriole", "34"))
    // The same model on API 33 has no open match, so a new reservation is created.
    assertEquals("new-oriole-33", manager.findOrCreateReservation("oriole", "33").first)
    assertEquals("new-felix-34", manager.findOrCreateReservation("felix", "34").first)
    // Only the two misses created reservations, in call order.
    assertEquals(listOf("new-oriole-33", "new-felix-34"), manager.created)
  }

  @Test
  fun latencyPercentilesUseNearestRank() {
    val collector = DirectAccessConnectionLatencyCollector(CoroutineScope(Dispatchers.Default))
    // With no data points the metrics equal the default value.
    assertEquals(DirectAccessConnectionMetrics(), collector.getLatencyMetrics())
    collector.latencyDataPoints += listOf(7, 3, 10, 1, 9, 2, 8, 4, 6, 5)
    // Sorted, the ten points are 1 to 10, so nearest rank picks the value equal to the rank: 5 and
    // 9 are ranks 5 and 9, and 10 is both the count and the largest point.
    assertEquals(DirectAccessConnectionMetrics(10, 5, 9), collector.getLatencyMetrics())
  }
}
