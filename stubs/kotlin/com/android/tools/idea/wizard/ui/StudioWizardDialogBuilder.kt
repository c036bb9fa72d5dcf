/* Stand-in for the IDE's wizard dialog builder and its plain layout (the step title above the step). */
package com.android.tools.idea.wizard.ui

import com.android.tools.idea.wizard.model.ModelWizard
import com.android.tools.idea.wizard.model.ModelWizardDialog
import java.awt.BorderLayout
import javax.swing.JLabel
import javax.swing.JPanel

class StudioWizardDialogBuilder(private val wizard: ModelWizard, private val title: String) {
  fun build(customLayout: ModelWizardDialog.CustomLayout) = ModelWizardDialog(wizard, title, customLayout)
}

class SimpleStudioWizardLayout : ModelWizardDialog.CustomLayout {
  override fun decorate(titleHeader: ModelWizard.TitleHeader, innerPanel: JPanel) = JPanel(BorderLayout()).apply {
    add(JLabel(titleHeader.title().get()), BorderLayout.NORTH)
    add(innerPanel)
  }
}
