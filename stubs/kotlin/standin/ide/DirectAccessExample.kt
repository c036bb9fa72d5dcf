/* The IDE stand-in's Direct Access commands: the IDE's part for the device catalogue, onboarding and device templates. */
package standin.ide

import com.google.gct.directaccess.CloudClientService
import com.google.gct.directaccess.DirectAccessOnboardingService
import com.google.gct.directaccess.provisioner.DeviceInfo
import com.google.gct.directaccess.provisioner.DeviceSelection
import com.google.gct.directaccess.provisioner.DirectAccessDeviceProvisionerPlugin
import com.google.gct.login2.GoogleLoginService
import com.google.gct.login2.LoginFeature
import com.google.gct.login2.PreferredUser
import com.google.services.firebase.FirebaseLoginFeature
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/** Signs the active user in for Firebase first when it has not allowed it (as the IDE asks). */
private fun ensureFirebaseUser() {
  val firebase = LoginFeature.feature(FirebaseLoginFeature::class.java)
  if (GoogleLoginService.getInstance().activeUserFlow.value?.isLoggedIn(firebase) != true) {
    println("Signed in for Firebase as ${firebase.logInAsync().get().email}")
  }
}

/** The catalogue's devices that this IDE offers, as DeviceInfos. */
private fun catalogue(endpoint: String, cloudProject: String): List<DeviceInfo> =
  CloudClientService.instance().getAvailableDevices(endpoint, cloudProject).map { (model, version) ->
    DeviceInfo(model.id, version.versionId, model.name)
  }

/** `ENDPOINT PROJECT`: the catalogue's devices that this IDE offers, one `MODEL/VERSION NAME` a line. */
internal fun directAccessDevices(args: List<String>) {
  ensureFirebaseUser()
  val (endpoint, cloudProject) = args
  catalogue(endpoint, cloudProject).forEach { println("${it.key} ${it.name}") }
}

/** `[EMAIL...]`: the onboarding task, then after signing in (or switching to) each user in turn. */
internal fun directAccessOnboarding(args: List<String>) = runBlocking {
  val onboarding = service<DirectAccessOnboardingService>()
  val loginService = GoogleLoginService.getInstance()
  suspend fun printTask(before: DirectAccessOnboardingService.Task?) =
    println("  task: ${withTimeoutOrNull(3000) { onboarding.task.first { it != null && it != before } } ?: onboarding.task.value}")
  println("active user: ${loginService.activeUserFlow.value?.email}")
  printTask(null)
  for (email in args) {
    val before = onboarding.task.value
    if (email in loginService.allUsersFlow.value) loginService.switchUser(email)
    else loginService.logInAsync(preselectedUser = PreferredUser.User(email)).get()
    println("active user: $email")
    printTask(before)
  }
}

/**
 * `ENDPOINT PROJECT SELECTION...`: each SELECTION (`MODEL/VERSION,…` of the catalogue, or `-` for
 * none) is picked in turn; prints the templates (numbered as first made) and their reservations.
 */
internal fun directAccessTemplates(args: List<String>) = runBlocking {
  ensureFirebaseUser()
  val devices = catalogue(args[0], args[1])
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  val plugin = DirectAccessDeviceProvisionerPlugin(scope, Project(args[1]))
  val numbers = mutableMapOf<Any, Int>()
  for (selection in args.drop(2)) {
    val keys = selection.split(',').filter { it != "-" }
    plugin.deviceSelections.value = devices.map { DeviceSelection(it, it.key in keys) }
    withTimeoutOrNull(10_000) { plugin._templates.first { t -> t.map { it.deviceInfo.key }.toSet() == keys.toSet() } }
    withTimeoutOrNull(5_000) { plugin.reservationsFlow.first { it != null } }
    delay(500) // the reservations are matched right after they are listed
    println("selected: ${keys.ifEmpty { listOf("none") }.joinToString()}")
    for (template in plugin._templates.value) {
      val number = numbers.getOrPut(template) { numbers.size + 1 }
      val reservations = template.reservations.value.joinToString { "${it.name} (${it.state})" }.ifEmpty {
        if (template.reservationsAvailable.first()) "no reservations" else "reservations unavailable"
      }
      println("  template #$number ${template.deviceInfo.key} ${template.deviceInfo.name}: $reservations")
    }
  }
  scope.cancel()
}
