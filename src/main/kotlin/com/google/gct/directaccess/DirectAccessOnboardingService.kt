package com.google.gct.directaccess

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** What the active Google user has left to do before using Direct Access; null while unknown. */
@Service
class DirectAccessOnboardingService(scope: CoroutineScope) {
  val task = MutableStateFlow<Task?>(null)

  init {
    scope.launch { collectLatestTasks(task) }
  }

  sealed class Task {
    /** No user is signed in. */
    data object SignIn : Task()

    /** [email] has not allowed Firebase access. */
    data class AllowAccess(val email: String) : Task()

    /** [email] may use Direct Access: create a Cloud project for it. */
    data class CreateProject(val email: String) : Task()
  }
}
