/* The IDE stand-in's Google sign-in commands: the IDE's part for GoogleLoginService and the "Google Accounts" page. */
package standin.ide

import com.google.gct.login2.GoogleLoginService
import com.google.gct.login2.PreferredUser
import com.intellij.openapi.Disposable
import com.intellij.openapi.options.ConfigurableUi
import com.intellij.openapi.util.Disposer
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import javax.swing.JFrame
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

private val loginService get() = GoogleLoginService.getInstance()

/** `[EMAIL]`: signs in through the browser, offering EMAIL first; the user becomes active. */
internal fun loginSignIn(args: List<String>) {
  val preselected = args.firstOrNull()?.let { PreferredUser.User(it) } ?: PreferredUser.None
  try {
    val user = loginService.logInAsync(preselectedUser = preselected).get()
    println("Signed in as ${user.name} <${user.email}>${if (user.picture != null) ", with a picture" else ""}")
  } catch (e: ExecutionException) {
    println("Sign-in failed: ${e.cause}")
  }
}

/** Lists the signed-in users, the active one marked with `*`, and the features each is logged in for. */
internal fun loginUsers() {
  val active = loginService.activeUserFlow.value?.email
  val users = loginService.allUsersFlow.value.values
  if (users.isEmpty()) println("No Google accounts")
  for (user in users) {
    val features = user.feature2LoginStateMap.filterValues { it.isLoggedIn }.keys.joinToString { it.name }
    println("${if (user.email == active) "*" else " "} ${user.email} (${user.name}) features: ${features.ifEmpty { "-" }}")
  }
}

/** `EMAIL`: makes that signed-in user the active one. */
internal fun loginSwitch(args: List<String>) {
  loginService.switchUser(args.single())
  println("Active user: ${args.single()}")
}

/** `EMAIL` or `--all`: signs that user (or every user) out. */
internal fun loginLogout(args: List<String>) {
  if (args.single() == "--all") loginService.logOutAllUsers() else loginService.logOut(args.single())
  println("Signed out: ${args.single()}")
}

/** Opens the plug-in's settings page (from plugin.xml) in a window, until the window is closed. */
internal fun loginSettings() {
  UIManager.put("swing.boldMetal", false)
  val page = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    .parse(GoogleLoginService::class.java.getResourceAsStream("/META-INF/plugin.xml"))
    .getElementsByTagName("applicationConfigurable").item(0) as Element
  @Suppress("UNCHECKED_CAST")
  val ui = Class.forName(page.getAttribute("instance")).getDeclaredConstructor().newInstance() as ConfigurableUi<Unit>
  val closed = CountDownLatch(1)
  SwingUtilities.invokeAndWait {
    JFrame(page.getAttribute("displayName")).apply {
      contentPane.add(ui.getComponent())
      size = Dimension(760, 420)
      defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
      addWindowListener(object : WindowAdapter() {
        override fun windowClosed(e: WindowEvent) = closed.countDown()
      })
      isVisible = true
    }
  }
  closed.await()
  (ui as? Disposable)?.let(Disposer::dispose)
}
