package com.google.gct.login2

import androidx.compose.ui.text.AnnotatedString
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.extensions.ExtensionPointName
import java.awt.Component
import java.util.concurrent.CompletableFuture
import org.jetbrains.jewel.ui.icon.IconKey

/**
 * A feature that signs in with Google: registered as a `loginFeature` extension, it names the
 * OAuth scopes that it needs, and a user is logged in for it once those scopes are granted.
 */
abstract class LoginFeature {
  /** Stable key of the feature, as listed by getAllowedFeaturesList. */
  abstract val key: String
  abstract val name: String
  abstract val description: String
  abstract val oAuthScopes: Set<OAuthScope>
  open val isInternal: Boolean = false
  open val infoUrl: String? = null
  open val infoUrlDisplayText: String? = null
  open val settingsAction: AnAction? = null
  open val onLoginCompleted: (() -> Unit)? = null
  /** How the sign-in wizard offers this feature; null keeps it out of the wizard. */
  open val onboardingWizardEntry: OnboardingWizardEntry? = null

  /** An access token of the active user for this feature. */
  fun oAuthToken(): String = GoogleLoginService.getInstance().oAuthToken(this)

  /** Signs in a user for this feature. */
  fun logInAsync(
    preselectedUser: PreferredUser = PreferredUser.None,
    parent: Component? = null,
    onCompleted: (() -> Unit)? = null,
  ): CompletableFuture<CredentialedUser> =
    GoogleLoginService.getInstance()
      .logInAsync(oAuthScopes, preselectedUser, onCompleted, parent, setOf(this))

  class OnboardingWizardEntry(val annotatedTitle: AnnotatedString, val composeIconKey: IconKey, val description: String)

  companion object {
    val EP_NAME = ExtensionPointName.create<LoginFeature>("com.google.gct.login2.loginFeature")

    fun <T : LoginFeature> feature(featureClass: Class<T>): T =
      EP_NAME.findExtension(featureClass) ?: error("${featureClass.name} is not registered")

    fun getExtensionByKey(key: String): LoginFeature? = EP_NAME.extensionList.firstOrNull { it.key == key }
  }
}
