/*
 * Integration tests of the device-access IDE features against the servers of StandInFixture. They
 * cover the device catalogue and its filters, the onboarding task that follows the active login,
 * and the device templates of the provisioner plugin together with their reservations. setUp
 * points the feature flags, the endpoint and the build number at fixed values once per class. Most
 * tests sign in first, and each test that builds its own coroutine scope cancels it at the end.
 */
package com.google.gct.directaccess

import com.google.cloud.devicestreaming.v1.AndroidDevice
import com.google.cloud.devicestreaming.v1.DeviceSession
import com.google.cloud.devicestreaming.v1.DeviceSession.SessionState
import com.google.gct.directaccess.DirectAccessOnboardingService.Task
import com.google.gct.directaccess.provisioner.DeviceInfo
import com.google.gct.directaccess.provisioner.DeviceSelection
import com.google.gct.directaccess.provisioner.DirectAccessDeviceProvisionerPlugin
import com.google.gct.directaccess.provisioner.DirectAccessDeviceTemplate
import com.google.gct.login2.GoogleLoginService
import com.google.gct.login2.LoginFeature
import com.google.gct.login2.PreferredUser
import com.google.services.firebase.FirebaseLoginFeature
import com.google.services.firebase.directaccess.client.CloudClient
import com.google.services.firebase.directaccess.client.DirectAccessReservationManagerImpl2
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import io.grpc.ManagedChannelBuilder
import java.nio.file.Files
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import standin.google.StandInFixture

class DirectAccessIdeTest {
  companion object {
    const val CATALOG = "https://testing.googleapis.com/"
    const val ALICE = "alice@example.com"
    const val BOB = "bob@example.com"
    val firebase get() = LoginFeature.feature(FirebaseLoginFeature::class.java)
    val login get() = GoogleLoginService.getInstance()

    @BeforeClass @JvmStatic
    fun setUp() {
      // Read only for its side effect of initialising the fixture's servers.
      StandInFixture.servers
      // Keeps an existing config path and creates a temporary one only when none is set.
      System.getProperty("idea.config.path") ?: System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
      System.setProperty("studio.flags.directaccess.create.project", "true")
      System.setProperty("studio.flags.directaccess.endpoint", StandInFixture.grpcEndpoint)
      System.setProperty("studio.flags.directaccess.show.oem.lab.devices", "false")
      // Sets the baseline running build; filterFollowsTheLabFlagAndTheMinimumBuild raises it to
      // reach the device that needs a newer build.
      System.setProperty("idea.build.number", "AI-251.1")
    }

    /**
     * Signs in for the Firebase login feature and blocks for up to 30 seconds for the result.
     */
    fun aliceForFirebase() = firebase.logInAsync(PreferredUser.User(ALICE)).get(30, SECONDS)

    /**
     * Lists the catalogue for project p as model/version strings such as oriole/32.
     */
    fun devices() = CloudClientService.instance().getAvailableDevices(CATALOG, "p").map { (m, v) -> "${m.id}/${v.versionId}" }

    /**
     * Sets the property only while block runs and writes the previous value back in finally, even
     * when block throws.
     */
    fun <T> withProperty(key: String, value: String, block: () -> T): T {
      val old = System.setProperty(key, value)
      try { return block() } finally { System.setProperty(key, old) }
    }

    /**
     * Waits up to 10 seconds for the first matching value; a StateFlow emits its current value
     * first, so a state already reached passes at once.
     */
    suspend fun <T> Flow<T>.await(predicate: (T) -> Boolean) = withTimeout(10_000) { first(predicate) }

    /**
     * Two versions of one model, which the template tests select and deselect.
     */
    val D32 = DeviceInfo("oriole", "32", "Pixel 6")
    val D33 = DeviceInfo("oriole", "33", "Pixel 6")
  }

  @Test
  fun catalogueOffersAllowedDevicesOnly() {
    aliceForFirebase()
    // locked is denied, lab-phone needs the flag, future needs a newer build; EULA alone is no denial.
    assertEquals(listOf("oriole/32", "oriole/33", "eula/34"), devices())
  }

  @Test
  fun onboardingTaskFollowsTheActiveUser() = runBlocking {
    // The task follows the onboarding step of the active user; each await below waits for the
    // change that the preceding login action causes.
    val task = service<DirectAccessOnboardingService>().task
    aliceForFirebase()
    task.await { it == Task.CreateProject(ALICE) }
    // Removes any saved login of the second user, so the sign-in below starts without one.
    login.logOut(BOB)
    login.logInAsync(preselectedUser = PreferredUser.User(BOB)).get(30, SECONDS)
    // The second user gets AllowAccess rather than CreateProject, so the task depends on the
    // account and not only on being signed in.
    task.await { it == Task.AllowAccess(BOB) }
    login.switchUser(ALICE)
    task.await { it == Task.CreateProject(ALICE) }
    login.logOut(ALICE)
    // Once the last user is logged out, the task falls back to SignIn.
    assertEquals(Task.SignIn, task.await { it == Task.SignIn })
  }

  @Test
  fun templatePerSelectedDeviceKeptAcrossReselectionAndMatched() = runBlocking {
    aliceForFirebase()
    val channel = ManagedChannelBuilder.forTarget(StandInFixture.grpcEndpoint).build()
    val reservations = DirectAccessReservationManagerImpl2("ide-templates", this, channel) { "token" }
    // One reservation stays open and a second one of the same device is cancelled at once, so only
    // the open one should be matched to the oriole/33 template.
    val open = reservations.createReservation("oriole", "33")
    reservations.cancelReservation(reservations.createReservation("oriole", "33").name, false)
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val plugin = DirectAccessDeviceProvisionerPlugin(scope, Project("ide-templates"))
    fun select(vararg selected: DeviceInfo) {
      // Replaces the whole selection list and marks each of the two devices as selected or not.
      plugin.deviceSelections.value = listOf(D32, D33).map { DeviceSelection(it, it in selected) }
    }
    select(D32, D33)
    // Destructures the first emission that holds two templates, in selection order.
    val (t32, t33) = plugin._templates.await { it.size == 2 }
    assertEquals(listOf(D32, D33), listOf(t32.deviceInfo, t33.deviceInfo))
    assertEquals(listOf(open.name), t33.reservations.await { it.isNotEmpty() }.map { it.name })
    // The oriole/32 template has no reservation, because both reservations were made for version
    // 33.
    assertEquals(emptyList<DeviceSession>(), t32.reservations.value)
    assertTrue(t33.reservationsAvailable.first())
    select(D32)
    plugin._templates.await { it == listOf(t32) }
    select(D32, D33)
    // Deselecting and then reselecting oriole/33 must give back the same template object, not a
    // new one.
    assertSame(t33, plugin._templates.await { it.size == 2 }[1])
    scope.cancel()
    channel.shutdownNow()
    Unit
  }

  @Test
  fun filterFollowsTheLabFlagAndTheMinimumBuild() {
    aliceForFirebase()
    assertTrue("lab-phone/34" in withProperty("studio.flags.directaccess.show.oem.lab.devices", "true", ::devices))
    // A device whose minimum build equals the running build is offered.
    assertTrue("future/36" in withProperty("idea.build.number", "AI-999.1", ::devices))
  }

  @Test
  fun catalogueFailureGoesToErrorFlowAndGivesNoDevices() = runBlocking {
    // The token supplier always throws, so fetching the catalogue fails.
    val client = CloudClient({ error("no token") }, "key")
    // Started undispatched, so it is already collecting errorFlow before the failing call emits.
    val error = async(start = CoroutineStart.UNDISPATCHED) { client.errorFlow.first() }
    // The failure yields an empty list instead of throwing.
    assertTrue(client.getAvailableDevices(CATALOG, "p").isEmpty())
    assertEquals("no token", withTimeout(5000) { error.await() }.message)
  }

  @Test
  fun cachedTemplateIsReusedAndKeptCurrentWithoutReservations() = runBlocking {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val plugin = DirectAccessDeviceProvisionerPlugin(scope, Project(null))
    plugin.deviceSelections.value = listOf(DeviceSelection(D33, true))
    val template = plugin._templates.await { it.isNotEmpty() }.single()
    val renamed = D33.copy(name = "Pixel 6 (renamed)")
    // The renamed D33 still maps to the existing template, which is updated in place; D32 gets a
    // new template.
    plugin.deviceSelections.value = listOf(DeviceSelection(renamed, true), DeviceSelection(D32, true))
    assertSame(template, plugin._templates.await { it.size == 2 }[0])
    // Polls every 10 ms, for up to 10 seconds, until the template holds the renamed device info.
    withTimeout(10_000) { while (template.deviceInfo != renamed) delay(10) }
    // Without a Cloud project the reservations cannot be listed.
    assertFalse(template.reservationsAvailable.first())
    scope.cancel()
  }

  @Test
  fun eachTemplateGetsTheOpenReservationsOfItsModelAndVersion() {
    // Builds a session with only a name, a state, a model and a version.
    fun session(name: String, model: String, version: String, state: SessionState) = DeviceSession.newBuilder()
      .setName(name).setState(state)
      .setAndroidDevice(AndroidDevice.newBuilder().setAndroidModelId(model).setAndroidVersionId(version)).build()
    val scope = CoroutineScope(Dispatchers.Default)
    val plugin = DirectAccessDeviceProvisionerPlugin(scope, Project(null))
    val templates = listOf(D32, D33).map {
      // Templates are built directly rather than through a selection, so matchReservations is
      // exercised on its own.
      DirectAccessDeviceTemplate(plugin.project, MutableStateFlow(it), plugin._devices, scope, flowOf(true))
    }
    plugin.matchReservations(templates, listOf(
      session("a", "oriole", "33", SessionState.ACTIVE), session("b", "oriole", "33", SessionState.FINISHED),
      session("c", "oriole", "32", SessionState.REQUESTED), session("d", "husky", "33", SessionState.PENDING),
      session("e", "oriole", "32", SessionState.EXPIRED),
    ))
    // Worked case: oriole/32 gets c (REQUESTED) but not e (EXPIRED), oriole/33 gets a (ACTIVE) but
    // not b (FINISHED), and d, of another model, goes to neither.
    assertEquals(listOf(listOf("c"), listOf("a")), templates.map { t -> t.reservations.value.map { it.name } })
    scope.cancel()
  }
}
