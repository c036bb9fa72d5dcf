package com.google.gct.login2.ui.onboarding

import com.android.tools.idea.wizard.model.WizardModel
import com.google.gct.login2.GoogleLoginService
import com.google.gct.login2.chime.HttpChimeApi
import com.google.gct.login2.ui.onboarding.compose.MarketingSignUpDialog
import com.google.gct.wizard.WizardState
import javax.swing.SwingUtilities

/** The sign-in wizard's model: what its pages chose. */
class GoogleSignInModel : WizardModel() {
  val wizardState = WizardState()

  /**
   * Signs in once for all the chosen features; when that succeeds, the e-mail opt-in dialog opens
   * for the signed-in user.
   */
  override fun handleFinished() {
    val features = wizardState.getOrCreateState { GoogleSignInWizard.SignInState() }.requiredIntegrations.toSet()
    GoogleLoginService.getInstance()
      .logInAsync(scopes = features.flatMap { it.oAuthScopes }.toSet(), features = features)
      .thenAccept { user ->
        val credential = user.loginStates.firstNotNullOfOrNull { it.credential }
        SwingUtilities.invokeLater { MarketingSignUpDialog(HttpChimeApi(credentialFactory = { credential })).show() }
      }
  }
}
