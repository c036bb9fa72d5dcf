/*
 * Tests the sign-in wizard's header and its cloud services chooser. The wizard is built on the UI
 * thread, and labels collects every JLabel under its content panel, depth first. splitByKey is
 * private and is called through reflection, so its failure surfaces as an
 * InvocationTargetException that wraps the real cause. The chooser test renders the chooser step
 * and the left panel in Compose over one wizard state. It then toggles the first switch twice,
 * checking the scope count text and the set of required integrations.
 */
package com.google.gct.login2.ui.onboarding

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.gct.login2.LoginFeature
import com.google.gct.login2.ui.onboarding.compose.CloudServicesChooserStep
import com.google.gct.login2.ui.onboarding.compose.CloudServicesNavigationLeftPanel
import java.awt.Component
import java.awt.Container
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.FutureTask
import javax.swing.JLabel
import javax.swing.SwingUtilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class GoogleSignInWizardTest {
  @get:Rule val compose = createComposeRule()

  /** The wizard as the IDE makes it: on the UI thread. */
  private fun wizard() = FutureTask { GoogleSignInWizard() }.also(SwingUtilities::invokeAndWait).get()

  private fun labels(c: Component): List<JLabel> =
    if (c is JLabel) listOf(c) else (c as? Container)?.components?.flatMap(::labels).orEmpty()

  @Test
  fun headerShowsTheStepTitleSplitAtItsKey() {
    val labels = labels(wizard().getComponent().contentPanel)
    // The title becomes two labels, the key and the rest, with the key in bold.
    assertEquals(listOf("Sign In", "Choose cloud services"), labels.map { it.text })
    assertTrue(labels[0].font.isBold)
  }

  @Test
  fun titleSplitTriesEachKeyAndRejectsATitleWithoutOne() {
    val split = GoogleSignInWizard::class.java.getDeclaredMethod("splitByKey", String::class.java).apply { isAccessible = true }
    val wizard = wizard()
    // With two spaces between the words, the halves still come back as the bare words.
    assertEquals("Configure" to "Project", split.invoke(wizard, "Configure  Project"))
    val e = assertThrows(InvocationTargetException::class.java) { split.invoke(wizard, "Choose services") }
    // A title that matches no key fails with IllegalStateException.
    assertTrue(e.cause is IllegalStateException)
  }

  @Test
  fun chooserAddsAndRemovesFeaturesAndShowsTheirScopes() {
    val state = GoogleSignInModel().wizardState
    compose.setContent {
      Column {
        state.CloudServicesChooserStep()
        state.CloudServicesNavigationLeftPanel()
      }
    }
    // The set is taken once and checked after each click, so it must follow the clicks without
    // being read again.
    val chosen = state.getOrCreateState { GoogleSignInWizard.SignInState() }.requiredIntegrations
    compose.onNodeWithText("No scope will be requested.").assertExists()
    compose.onAllNodes(isToggleable()).onFirst().performClick()
    compose.onNodeWithText("1 scope will be requested.").assertExists()
    // The first toggle belongs to the first registered feature that has an onboarding wizard
    // entry.
    assertEquals(setOf(LoginFeature.EP_NAME.extensionList.first { it.onboardingWizardEntry != null }), chosen)
    compose.onAllNodes(isToggleable()).onFirst().performClick()
    compose.onNodeWithText("No scope will be requested.").assertExists()
    assertTrue(chosen.isEmpty())
  }
}
