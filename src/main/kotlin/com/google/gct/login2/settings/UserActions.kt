package com.google.gct.login2.settings

import com.google.gct.login2.CredentialedUser
import com.google.gct.login2.GoogleLoginService
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataKey

/** The user selected in the settings page's user list. */
val SELECTED_USER_KEY: DataKey<CredentialedUser> = DataKey.create("GoogleLogin.SelectedUser")

/** Makes the selected user the active one. */
object SwitchUserAction : AnAction("Switch") {
  override fun update(e: AnActionEvent) {
    val user = e.getData(SELECTED_USER_KEY)
    e.presentation.isEnabled = user != null && user.email != GoogleLoginService.getInstance().activeUserFlow.value?.email
  }

  override fun actionPerformed(e: AnActionEvent) {
    e.getData(SELECTED_USER_KEY)?.let { GoogleLoginService.getInstance().switchUser(it.email) }
  }
}

/** Signs the selected user out of the IDE. */
object LogoutAction : AnAction("Sign out") {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.getData(SELECTED_USER_KEY) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    e.getData(SELECTED_USER_KEY)?.let { GoogleLoginService.getInstance().logOut(it.email) }
  }
}
