/*
 * Drives the Google login settings page through its Swing tree while real sign-ins go through the
 * login service. Every read and write of a component goes through onEdt, which runs a block on the
 * UI thread with invokeAndWait and returns its value. waitFor polls a condition that way every 50
 * ms for up to 30 seconds, because the page updates on its own after sign-ins and clicks. The
 * single test walks the page from the empty card to the user list. It then checks the Allow
 * button's text and enabled state against the list selection.
 */
package com.google.gct.login2.settings

import com.android.tools.adtui.stdui.EmptyStatePanel
import com.google.gct.login2.CredentialedUser
import com.google.gct.login2.GoogleLoginService
import com.google.gct.login2.LoginTestSupport
import com.google.gct.login2.PreferredUser
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBList
import java.awt.Component
import java.awt.Container
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit.SECONDS
import javax.swing.JButton
import javax.swing.SwingUtilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GoogleLoginApplicationSettingsConfigurableUiTest {
  /**
   * Reading this initialises LoginTestSupport, which starts the servers and sets the config
   * folder, before the service on the next line is fetched.
   */
  private val feature = LoginTestSupport.feature
  private val service = GoogleLoginService.getInstance()

  /**
   * The FutureTask carries the block's result, or its exception, back to the caller through get
   * once invokeAndWait returns.
   */
  private fun <T> onEdt(block: () -> T): T = FutureTask(block).also(SwingUtilities::invokeAndWait).get()

  private fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.nanoTime() + SECONDS.toNanos(30)
    while (!onEdt(condition)) {
      check(System.nanoTime() < end) { "Timed out waiting for $what" }
      Thread.sleep(50)
    }
  }

  /**
   * Every component in the tree depth first, starting with c itself.
   */
  private fun all(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components?.flatMap(::all) ?: emptyList())

  private fun signIn(email: String) = service.logInAsync(preselectedUser = PreferredUser.User(email)).get(30, SECONDS)

  @Test
  fun pageShowsTheEmptyCardOrTheUsersActiveFirstAndTheAllowButton() {
    // Starts from no users so that the empty card is the visible one.
    service.logOutAllUsers()
    val page = GoogleLoginApplicationSettingsConfigurableUi()
    val component = onEdt { page.getComponent() }
    // The page's top component holds cards, and single fails unless exactly one of them is
    // visible.
    val visibleCard = { component.components.single { it.isVisible } }
    assertTrue(onEdt(visibleCard) is EmptyStatePanel)

    signIn("bob@example.com")
    signIn("alice@example.com")
    waitFor("the user list") { visibleCard() !is EmptyStatePanel }
    @Suppress("UNCHECKED_CAST")
    val list = all(component).single { it is JBList<*> } as JBList<CredentialedUser>
    // The Allow button is looked up inside the panel named after the first non-internal feature.
    val allow = all(component).single { it.name == "${feature.name} panel" }.let(::all).filterIsInstance<JButton>().single { it.text == "Allow" }
    val emails = { (0 until list.model.size).map { list.model.getElementAt(it).email } }
    val button = { allow.text to allow.isEnabled }
    waitFor("alice first and selected") { emails() == listOf("alice@example.com", "bob@example.com") && list.selectedValue?.email == "alice@example.com" }

    onEdt { list.clearSelection() }
    // With nothing selected the button stays Allow but is disabled.
    waitFor("no user selected") { button() == ("Allow" to false) }
    onEdt { list.selectedIndex = 1 }
    waitFor("bob selected") { button() == ("Allow" to true) }
    onEdt { allow.doClick() }
    // Allowing bob makes him active: he moves to the top, and the button becomes a disabled
    // Allowed.
    waitFor("bob allowed and active") { emails().first() == "bob@example.com" && button() == ("Allowed" to false) }

    // Bob's new login keeps the order, so the selection stays on alice. The UI thread is held until
    // bob is active again, so the page sees the new login and the activation together.
    onEdt {
      list.selectedIndex = 1
      feature.logInAsync(PreferredUser.User("bob@example.com")).get(30, SECONDS)
    }
    // The first element is compared with the active user value itself, so this holds only once the
    // list shows bob's new login.
    waitFor("bob's new login listed") { list.model.getElementAt(0) == service.activeUserFlow.value }
    assertEquals("alice@example.com", onEdt { list.selectedValue.email })
    Disposer.dispose(page)
  }
}
