package com.google.services.firebase

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import com.google.gct.directaccess.DirectAccessOnboardingService.Task
import com.google.gct.login2.CredentialedUser
import com.google.gct.login2.LoginFeature
import com.google.gct.login2.OAuthScope
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.jewel.ui.icon.IconKey

/** Sign-in for Firebase and the Google Cloud devices of Direct Access. */
class FirebaseLoginFeature : LoginFeature() {
  override val key = "firebase"
  override val name = "Firebase"
  override val description = "Use Firebase and Google Cloud devices (Direct Access) in your projects"
  override val oAuthScopes = setOf(OAuthScope.CLOUD_PLATFORM)
  override val onboardingWizardEntry =
    OnboardingWizardEntry(AnnotatedString(name), IconKey("firebase/logo", Color(0xFFFFA000)), description)

  /** Sets [task] to what the active user (the collected value) has left to do. */
  fun userTaskCollector(task: MutableStateFlow<Task?>): suspend (CredentialedUser?) -> Unit = { user ->
    task.value = when {
      user == null -> Task.SignIn
      !user.isLoggedIn(this) -> Task.AllowAccess(user.email)
      else -> Task.CreateProject(user.email)
    }
  }
}
