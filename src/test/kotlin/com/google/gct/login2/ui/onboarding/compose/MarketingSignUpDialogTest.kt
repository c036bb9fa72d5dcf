/*
 * Tests the marketing sign-up page against an in-memory ChimeApi that holds one stored choice. The
 * dialog is built on the UI thread. Its page is rendered in Compose with a submit callback that
 * counts its calls. The test waits for an enabled Done button before it toggles anything.
 */
package com.google.gct.login2.ui.onboarding.compose

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.performClick
import com.google.gct.login2.chime.ChimeApi
import java.util.concurrent.FutureTask
import javax.swing.SwingUtilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test

class MarketingSignUpDialogTest {
  @get:Rule val compose = createComposeRule()

  /**
   * Keeps the opt-in status in a plain field, so reads and writes never leave the test.
   */
  private class StoredChoice(override var optInStatus: Boolean) : ChimeApi

  @Test
  fun pageShowsTheStoredChoiceAndTheDoneButtonSubmitsTheToggledOne() {
    val dialog = FutureTask { MarketingSignUpDialog(StoredChoice(true)) }.also(SwingUtilities::invokeAndWait).get()
    var submitted = 0
    compose.setContent { dialog.MarketingSignUpPage { submitted++ } }
    val done = hasText("Done") and isEnabled()
    // Waits up to 5 seconds until a node with text Done is also enabled.
    compose.waitUntil(5_000) { compose.onAllNodes(done).fetchSemanticsNodes().isNotEmpty() }
    // The toggle starts on, matching the stored true, and one click turns the dialog's value off.
    compose.onNode(isToggleable()).assertIsOn().performClick()
    assertFalse(dialog.optInStatus.value)
    compose.onNode(done).performClick()
    // Done submits exactly once.
    assertEquals(1, submitted)
  }
}
