/*
 * Shows a modal dialog after sign-in where the user can opt in or out of Android Studio emails and
 * notifications, backed by a ChimeApi. When the dialog is built, an IO coroutine reads the stored
 * opt-in value into Compose state and then sets a ready flag. Until that flag is set, the checkbox
 * and Done button stay disabled. The Compose page edits the same state objects the dialog owns.
 * Done writes the value back to ChimeApi and closes with OK, and the coroutine scope is tied to
 * the dialog's disposable.
 */
package com.google.gct.login2.ui.onboarding.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.tools.adtui.compose.StudioComposePanel
import com.android.tools.idea.concurrency.createCoroutineScope
import com.google.gct.login2.chime.ChimeApi
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.ui.DialogWrapper

import javax.swing.JComponent

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Checkbox
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.defaultButtonStyle
import org.jetbrains.jewel.ui.theme.linkStyle

internal class MarketingSignUpDialog(private val chime: ChimeApi) : DialogWrapper(false) {

  /**
   * Holds the checkbox value and can be read outside the dialog. It is false until the fetch
   * copies the stored preference in, and after Done it holds the user's final choice.
   */
  val optInStatus = mutableStateOf(false)
  /**
   * Gates every control, so Done can't write the placeholder false over a stored true before the
   * real value has loaded.
   */
  private val isReady = mutableStateOf(false)
  private val scope = disposable.createCoroutineScope()

  init {
    // The read runs off the UI thread. The value is set before the ready flag, so once the
    // controls are enabled they show the loaded preference rather than the default.
    scope.launch(Dispatchers.IO) {
      optInStatus.value = chime.optInStatus
      isReady.value = true
    }

    title = "Android Studio"
    isResizable = false
    // init() builds the dialog through createCenterPanel and the overrides below, so it runs after
    // the scope and state fields above are initialized.
    init()
  }

  override fun createCenterPanel(): JComponent {
    return StudioComposePanel(
        content = {
          MarketingSignUpPage(
            onClick = {
              scope.launch(Dispatchers.IO, start = CoroutineStart.ATOMIC) {
                // The write runs on IO in the dialog-scoped coroutine, so the click handler
                // doesn't block while the dialog closes. It starts atomically and has no
                // suspension point, so close() cancelling the scope can't drop it.
                chime.optInStatus = optInStatus.value
              }
              close(OK_EXIT_CODE)
            }
          )
        }
      )
      .apply { preferredSize = DIALOG_SIZE }
  }

  /**
   * Returning null drops the default content border around the Compose panel.
   */
  override fun createContentPaneBorder() = null

  /**
   * Returning null removes the standard OK and Cancel bar, so the Compose Done button is the only
   * in-dialog way to confirm.
   */
  override fun createSouthPanel() = null

  @Composable
  internal fun MarketingSignUpPage(onClick: () -> Unit) {
    // The remember blocks wrap the dialog's own state objects, so checkbox edits land in
    // optInStatus, which the Done handler later reads.
    val optIn = remember { optInStatus }
    val ready = remember { isReady }
    Row(
      modifier = Modifier.fillMaxSize(),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Center,
    ) {
      // Add a spacer to center the content column.
      Spacer(modifier = Modifier.weight(0.15f))
      Column(
        modifier = Modifier.weight(0.7f).padding(15.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
      ) {
        Icon(AllIconsKeys.General.SuccessLogin, contentDescription = null)
        Spacer(modifier = Modifier.height(24.dp))
        Text(
          "You are signed in",
          color = Color.LightGray,
          fontSize = 24.sp,
          fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.height(24.dp))
        Text("You can check out cloud services in Android Studio via", color = Color.LightGray)
        Text(
          "Settings > Google Accounts and Services",
          color = Color.LightGray,
          fontWeight = FontWeight.Bold,
        )
        Row(
          modifier = Modifier.fillMaxWidth().padding(horizontal = 30.dp, vertical = 20.dp),
          horizontalArrangement = Arrangement.Center,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Checkbox(
            checked = optIn.value,
            onCheckedChange = { optIn.value = it },
            modifier = Modifier.align(Alignment.Top),
            enabled = ready.value,
          )
          Spacer(modifier = Modifier.width(8.dp))
          Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
          ) {
            Text(
              "Receive relevant emails and notification regarding Android Studio news and feature updates."
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The builder is composable because it reads JewelTheme.linkStyle, which needs a
            // composition.
            Text(createCheckboxCommentString(), color = Color.Gray)
          }
        }
        OutlinedButton(
          onClick = { onClick() },
          enabled = ready.value,
          style = JewelTheme.defaultButtonStyle,
        ) { Text("Done") }
      }
      Spacer(modifier = Modifier.weight(0.15f))
    }
  }

  @Composable
  private fun createCheckboxCommentString(): AnnotatedString {
    return buildAnnotatedString {
      withStyle(SpanStyle(color = Color.Gray)) {
        append(
          "By opting in, your usage data for Android Studio will be associated with your Google Account. This helps us send you personalized communications in accordance with "
        )
      }
      val jewelLinkStyle = JewelTheme.linkStyle.colors.content
      // pushLink starts a clickable span that covers everything appended until pop(). Clicking it
      // opens the privacy policy in the system browser through BrowserUtil.
      pushLink(
        LinkAnnotation.Clickable(
          tag = "policy",
          styles =
            TextLinkStyles(
              SpanStyle(
                color = jewelLinkStyle,
                fontStyle = FontStyle.Italic,
                textDecoration = TextDecoration.Underline,
              )
            ),
          linkInteractionListener = {
            BrowserUtil.browse("https://policies.google.com/privacy")
          },
        )
      )
      append("Google's Privacy Policy")
      pop()
      // The closing sentence goes back to the gray style, because the link style ends at pop().
      withStyle(
        SpanStyle(
          color = Color.Gray,
        )
      ) {
        append(
          ". You can always change preferences in settings at any time."
        )
      }
    }
  }
}
