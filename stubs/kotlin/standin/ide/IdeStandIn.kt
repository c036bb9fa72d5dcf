/*
 * Stand-in for the IDE: one short program that plays the IDE's part for the plug-in's hosted jobs.
 * The first word picks the job; the rest are its arguments (see README.md).
 */
package standin.ide

import kotlin.system.exitProcess

fun main(args: Array<String>) {
  val rest = args.drop(1)
  when (args.firstOrNull()) {
    "devices" -> directAccessDevices(rest)
    "onboarding" -> directAccessOnboarding(rest)
    "templates" -> directAccessTemplates(rest)
    "sign-in" -> loginSignIn(rest)
    "users" -> loginUsers()
    "switch" -> loginSwitch(rest)
    "logout" -> loginLogout(rest)
    "settings" -> loginSettings()
    "wizard" -> signInWizard()
    "opt-in" -> optInDialog()
    else -> {
      println(
        "usage: devices ENDPOINT PROJECT | onboarding [EMAIL...] | templates ENDPOINT PROJECT SELECTION... |" +
          " sign-in [EMAIL] | users | switch EMAIL | logout EMAIL|--all | settings | wizard | opt-in"
      )
      exitProcess(2)
    }
  }
  exitProcess(0)
}
