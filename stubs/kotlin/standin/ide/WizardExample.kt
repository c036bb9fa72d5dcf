/* The IDE stand-in's sign-in wizard commands: the IDE's part for GoogleSignInWizard and the e-mail opt-in dialog. */
package standin.ide

import com.google.gct.login2.CredentialedUser
import com.google.gct.login2.GoogleLoginService
import com.google.gct.login2.chime.HttpChimeApi
import com.google.gct.login2.ui.onboarding.GoogleSignInWizard
import com.google.gct.login2.ui.onboarding.compose.MarketingSignUpDialog
import com.intellij.openapi.ui.DialogWrapper
import java.awt.Window
import java.util.concurrent.FutureTask
import javax.swing.SwingUtilities
import javax.swing.UIManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Opens the sign-in wizard. Finish signs in with the ticked services (the browser goes to the OAuth
 * stand-in), then the opt-in dialog opens for that user. Prints who signed in for what and, once the
 * opt-in dialog is closed, the stored choice.
 */
internal fun signInWizard() {
  UIManager.put("swing.boldMetal", false)
  val service = GoogleLoginService.getInstance()
  val before = service.activeUserFlow.value
  val wizard = FutureTask { GoogleSignInWizard().also { it.show() } }.also(SwingUtilities::invokeAndWait).get()
  if (wizard.getComponent().exitCode != DialogWrapper.OK_EXIT_CODE) return println("Wizard cancelled")
  val user = runBlocking { withTimeoutOrNull(60_000) { service.activeUserFlow.first { it != null && it != before } } }
    ?: return println("The sign-in did not complete")
  println("Signed in as ${user.email} for: ${user.feature2LoginStateMap.keys.joinToString { it.name }.ifEmpty { "-" }}")
  // The opt-in dialog opens once the sign-in has completed: wait for it to show, then to close.
  val showing = { Window.getWindows().any { it.isShowing } }
  val deadline = System.currentTimeMillis() + 30_000
  while (!showing() && System.currentTimeMillis() < deadline) Thread.sleep(100)
  while (showing()) Thread.sleep(100)
  printStoredChoice(user)
}

/** Opens the e-mail opt-in dialog for the active user; prints the stored choice before and after. */
internal fun optInDialog() {
  UIManager.put("swing.boldMetal", false)
  val user = GoogleLoginService.getInstance().activeUserFlow.value ?: return println("No active user: sign in first")
  printStoredChoice(user)
  SwingUtilities.invokeAndWait { MarketingSignUpDialog(chimeOf(user)).show() }
  printStoredChoice(user)
}

private fun chimeOf(user: CredentialedUser): HttpChimeApi {
  val credential = user.loginStates.firstNotNullOfOrNull { it.credential }
  return HttpChimeApi(credentialFactory = { credential })
}

private fun printStoredChoice(user: CredentialedUser) {
  // The dialog stores the choice in the background as it closes; give that a moment.
  Thread.sleep(500)
  println("E-mail opt-in of ${user.email}: ${if (chimeOf(user).optInStatus) "in" else "out"}")
}
