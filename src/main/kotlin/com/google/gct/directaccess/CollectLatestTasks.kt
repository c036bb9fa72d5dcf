package com.google.gct.directaccess

import com.android.tools.idea.flags.StudioFlags
import com.google.gct.login2.GoogleLoginService
import com.google.gct.login2.LoginFeature
import com.google.services.firebase.FirebaseLoginFeature
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest

// When project creation through Direct Access is enabled, follows the active Google user
// and keeps the given task state up to date for the latest user only.
internal suspend fun collectLatestTasks(task: MutableStateFlow<DirectAccessOnboardingService.Task?>) {

  // With the flag off this returns at once and never writes to task.
  if (StudioFlags.DIRECT_ACCESS_CREATE_PROJECT.get()) {
    // A missing extension throws instead of silently leaving task unset.
    val googleLogin = LoginFeature.EP_NAME.findExtension(FirebaseLoginFeature::class.java) ?: throw RuntimeException("Couldn't find ${FirebaseLoginFeature::class}. Is your extension registered properly?")
    val googleLoginService: GoogleLoginService = service()
    // collectLatest cancels the collector for the previous user when a new active user arrives, so
    // a slower earlier collector cannot overwrite the task state.
    googleLoginService.activeUserFlow.collectLatest(googleLogin.userTaskCollector(task))
  }

}
