/*
 * Shows the sign-in wizard's chooser page as a Compose panel inside a Swing wizard step. Both
 * parts read the model's shared WizardState. The title starts with the "Sign In" key, so the
 * wizard header splits it into "Sign In" and "Choose cloud services". The file also lists the keys
 * of the features that are not internal.
 */
package com.google.gct.login2.ui.onboarding

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.tools.adtui.compose.StudioComposePanel
import com.android.tools.idea.wizard.model.ModelWizardStep
import com.google.gct.login2.LoginFeature
import com.google.gct.login2.ui.onboarding.compose.CloudServicesChooserStep
import com.google.gct.login2.ui.onboarding.compose.CloudServicesNavigationLeftPanel
import com.google.gct.login2.ui.onboarding.compose.DIALOG_SIZE
import javax.swing.JComponent

/** The wizard's page: the services to sign in for, and below them the scopes that they request. */
class CloudServicesChooserStep(model: GoogleSignInModel) :
  ModelWizardStep<GoogleSignInModel>(model, "${GoogleSignInWizard.Key.SIGN_IN.string} Choose cloud services") {
  override val component: JComponent = StudioComposePanel {
    Column(Modifier.fillMaxSize()) {
      // weight(1f) gives the chooser all the height that the padded panel below leaves free, so
      // that panel stays at the bottom.
      Box(Modifier.weight(1f)) { model.wizardState.CloudServicesChooserStep() }
      Box(Modifier.padding(16.dp)) { model.wizardState.CloudServicesNavigationLeftPanel() }
    }
  }.apply { preferredSize = DIALOG_SIZE }
}

/** Keys of the registered features that are not internal. */
fun getAllowedFeaturesList(): List<String> = LoginFeature.EP_NAME.extensionList.filterNot { it.isInternal }.map { it.key }
