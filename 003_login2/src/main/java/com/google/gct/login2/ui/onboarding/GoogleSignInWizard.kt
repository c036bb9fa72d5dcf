package com.google.gct.login2.ui.onboarding

import com.android.tools.idea.observable.BindingsManager
import com.android.tools.idea.observable.ui.IconProperty
import com.android.tools.idea.observable.ui.TextProperty
import com.android.tools.idea.wizard.model.ModelWizard
import com.android.tools.idea.wizard.model.ModelWizardDialog
import com.android.tools.idea.wizard.ui.SimpleStudioWizardLayout
import com.android.tools.idea.wizard.ui.StudioWizardDialogBuilder
import com.google.gct.login2.GoogleLoginBundle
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
import javax.swing.JScrollPane
import javax.swing.UIManager
import javax.swing.border.CompoundBorder
import org.jetbrains.annotations.TestOnly

class GoogleSignInWizard() {
  private val wizard: ModelWizard
  private val modelWizardDialog: ModelWizardDialog
  private val bindings = BindingsManager()

  init {
    wizard = setupWizard()
    modelWizardDialog = createModelWizardDialog(wizard).apply {
      // Releasing the title bindings when the dialog is disposed stops them from outliving the
      // labels they update.
      disposable.whenDisposed {
        bindings.releaseAll()
      }
    }
  }

  fun show() {
    modelWizardDialog.show()
  }

  @get:TestOnly
  val component: ModelWizardDialog
    get() = modelWizardDialog

  private fun setupWizard(): ModelWizard {
    val builder = ModelWizard.Builder()
    val cloudServicesModel = GoogleSignInModel()
    builder.addStep(CloudServicesChooserStep(cloudServicesModel))
    val wizard = builder.build()
    return wizard
  }

  @Suppress("UnstableApiUsage")
  private fun createModelWizardDialog(modelWizard: ModelWizard): ModelWizardDialog {
    // CustomLayout replaces only decorate. Every other layout method is delegated to
    // SimpleStudioWizardLayout.
    return StudioWizardDialogBuilder(modelWizard, GoogleLoginBundle.message("google.sign.in.wizard.title")).build(CustomLayout())
  }

  @Suppress("UnstableApiUsage")
  private inner class CustomLayout : ModelWizardDialog.CustomLayout by SimpleStudioWizardLayout() {
    override fun decorate(titleHeader: ModelWizard.TitleHeader, innerPanel: JPanel): JPanel {
      val titleLabel = JLabel().apply {
        font = RelativeFont.HUGE.derive(getFont().deriveFont(Font.BOLD))
      }
      val subTitleLabel = JLabel().apply {
        font = RelativeFont.HUGE.derive(getFont())
      }

      // The step title is split at its key. For example, "Sign In to Google" puts "Sign In" in the
      // bold label and "to Google" in the subtitle.
      bindings.bind(TextProperty(titleLabel), titleHeader.title().transform { splitByKey(it).first })
      bindings.bind(TextProperty(subTitleLabel), titleHeader.title().transform { splitByKey(it).second })
      bindings.bind(IconProperty(subTitleLabel), titleHeader.stepIcon())

      val titleComponent = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.X_AXIS)
        // On macOS the divider is drawn above and below the title. Elsewhere it is drawn only
        // below. If the theme defines no divider colour, OnePixelDivider.BACKGROUND is used.
        border = CompoundBorder(
          if (SystemInfo.isMac) CustomLineBorder(UIManager.getColor("DialogWrapper.southPanelDivider") ?: OnePixelDivider.BACKGROUND, 1, 0, 1, 0)
          else CustomLineBorder(UIManager.getColor("DialogWrapper.southPanelDivider") ?: OnePixelDivider.BACKGROUND, 0, 0, 1, 0),
          JBUI.Borders.empty(12, 15)
        )
        add(titleLabel)
        add(Box.createHorizontalStrut(10))
        add(subTitleLabel)
      }
      val contentComponent = JBScrollPane(
        JPanel(BorderLayout()).apply {
          border = JBUI.Borders.empty(15, 25)
          add(innerPanel)
        }
      ).apply {
        // With no horizontal scrolling, the inner panel is fitted to the dialog width.
        horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        border = JBUI.Borders.empty()
      }
      return JPanel(BorderLayout()).apply {
        add(titleComponent, BorderLayout.NORTH)
        add(contentComponent, BorderLayout.CENTER)
      }
    }
  }

  /**
   * Every step title must begin with one of these strings, or splitByKey throws.
   */
  enum class Key(val string: String) {
    SIGN_IN("Sign In"),
    CONFIGURE("Configure")
  }

  private fun splitByKey(text: String): Pair<String, String> {
    // Keys are tried in declaration order, and the first prefix that matches wins.
    Key.entries.forEach { key ->
      if (text.startsWith(key.string)) {
        return key.string to text.removePrefix(key.string).trim()
      }
    }
    // This throws while the title binding is being evaluated, not when the step is added.
    throw IllegalStateException("$text doesn't start with a valid key defined in ${Key.entries.toTypedArray().contentToString()}")
  }
}
