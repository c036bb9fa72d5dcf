/*
 * Builds and shows a one-step Google sign-in dialog through Android Studio's ModelWizard, with a
 * custom title header. The init block builds the wizard first and then the dialog from it. It ties
 * the release of all property bindings to the dialog's disposal. CustomLayout splits the current
 * step title at a Key prefix into a bold title and a subtitle, and binds both labels to the
 * wizard's title property. SignInState holds what the pages chose.
 */
package com.google.gct.login2.ui.onboarding

import androidx.compose.runtime.mutableStateSetOf
import com.android.annotations.TestOnly
import com.android.tools.idea.observable.BindingsManager
import com.android.tools.idea.observable.ui.IconProperty
import com.android.tools.idea.observable.ui.TextProperty
import com.android.tools.idea.wizard.model.ModelWizard
import com.android.tools.idea.wizard.model.ModelWizardDialog
import com.android.tools.idea.wizard.ui.SimpleStudioWizardLayout
import com.android.tools.idea.wizard.ui.StudioWizardDialogBuilder
import com.google.gct.login2.GoogleLoginBundle
import com.google.gct.login2.LoginFeature
import com.google.wireless.android.sdk.stats.GoogleLoginPluginEvent
import com.intellij.openapi.observable.util.whenDisposed
import com.intellij.openapi.ui.OnePixelDivider
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.RelativeFont
import com.intellij.ui.border.CustomLineBorder
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Font
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants
import javax.swing.UIManager
import javax.swing.border.CompoundBorder

class GoogleSignInWizard() {
  private val wizard: ModelWizard
  private val modelWizardDialog: ModelWizardDialog

  /**
   * Owns the label bindings created in CustomLayout.decorate, which stay live until the dialog is
   * disposed.
   */
  private val bindings = BindingsManager()
  init {
    wizard = setupWizard()
    modelWizardDialog = createModelWizardDialog(wizard).also {
      // Releasing the bindings on disposal stops the header labels from listening to the wizard's
      // properties after the dialog closes.
      it.disposable.whenDisposed {
        bindings.releaseAll()
      }
    }
  }

  fun show() {
    modelWizardDialog.show()
  }

  @TestOnly
  fun getComponent(): ModelWizardDialog = modelWizardDialog


  private fun setupWizard(): ModelWizard {
    val builder = ModelWizard.Builder().apply {
      val cloudServicesModel = GoogleSignInModel()
      addStep(CloudServicesChooserStep(cloudServicesModel) )
    }
    return builder.build()
  }

  private fun createModelWizardDialog(modelWizard: ModelWizard): ModelWizardDialog {
    return StudioWizardDialogBuilder(modelWizard, GoogleLoginBundle.message("google.sign.in.wizard.title")).build(
      CustomLayout()
    )
  }

  /**
   * Only decorate is overridden. Every other layout member is delegated to
   * SimpleStudioWizardLayout. The class is inner so it can reach the outer bindings.
   */
  private inner class CustomLayout : ModelWizardDialog.CustomLayout by SimpleStudioWizardLayout() {
    override fun decorate(titleHeader: ModelWizard.TitleHeader, innerPanel: JPanel): JPanel {
      val titleLabel = JLabel().apply {
        font = RelativeFont.HUGE.derive(font.deriveFont(Font.BOLD))
      }
      val subTitleLabel = JLabel().apply {
        font = RelativeFont.HUGE.derive(font)
      }

      // Each time the step title changes it is split again. For example, "Sign In Choose services"
      // becomes the title "Sign In" and the subtitle "Choose services". A title without a Key
      // prefix throws inside this transform.
      bindings.bind(TextProperty(titleLabel), titleHeader.title().transform {
        splitByKey(it).first
      })

      bindings.bind(TextProperty(subTitleLabel), titleHeader.title().transform {
        splitByKey(it).second
      })

      // The step icon is drawn on the subtitle label, next to the subtitle text.
      bindings.bind(IconProperty(subTitleLabel), titleHeader.stepIcon())

      val titleComponent = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.X_AXIS)
        val color = UIManager.getColor("DialogWrapper.southPanelDivider") ?: OnePixelDivider.BACKGROUND
        // CustomLineBorder takes top, left, bottom and right widths, so on macOS the header gets a
        // 1-pixel line above and below, and elsewhere only below.
        if (SystemInfo.isMac) {
          border = CompoundBorder(CustomLineBorder(color, 1, 0, 1, 0), JBUI.Borders.empty(12, 15))
        } else {
          border = CompoundBorder(CustomLineBorder(color, 0, 0, 1, 0), JBUI.Borders.empty(12, 15))
        }
        add(titleLabel)
        add(Box.createHorizontalStrut(10))
        add(subTitleLabel)
      }

      val contentComponent = JBScrollPane(JPanel(BorderLayout()).apply {
        border = JBUI.Borders.empty(15, 25)
        add(innerPanel)
      }).apply {
        // Only vertical scrolling is offered, and no horizontal scrollbar ever appears.
        horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        border = JBUI.Borders.empty()
      }

      return JPanel(BorderLayout()).apply {
        add(titleComponent, BorderLayout.NORTH)
        add(contentComponent, BorderLayout.CENTER)
      }
    }
  }

  /** What the wizard's pages chose; a snapshot set, so that Compose sees each box ticked. */
  class SignInState {
    var loginType: GoogleLoginPluginEvent.LoginType? = null
    val requiredIntegrations: MutableSet<LoginFeature> = mutableStateSetOf()
  }

  /**
   * Each string must be the exact prefix of a step title. Entries are checked in declaration
   * order, and the first match wins.
   */
  enum class Key(val string: String) {
    SIGN_IN("Sign In"),
    CONFIGURE("Configure"),
  }

  private fun splitByKey(text: String): Pair<String, String> {
    Key.entries.forEach { key ->
      if (text.startsWith(key.string)) {
        // The remainder is trimmed, so a title equal to a key alone yields an empty subtitle.
        val subtitle = text.removePrefix(key.string).trim()
        return Pair(key.string, subtitle)
      }
    }
    // Failing here surfaces a step title that matches no Key when the header is bound or the title
    // changes.
    throw IllegalStateException("$text doesn't start with a valid key defined in ${Key.entries}")
  }
}
