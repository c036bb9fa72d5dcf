/* Stand-in for the IDE's wizard dialog: the layout's header over the current step, then Cancel and Finish. */
package com.android.tools.idea.wizard.model

import com.intellij.openapi.ui.DialogWrapper
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

class ModelWizardDialog(private val wizard: ModelWizard, title: String, private val customLayout: CustomLayout) :
  DialogWrapper(true) {
  /** Places the title header and the step's panel. */
  interface CustomLayout {
    fun decorate(titleHeader: ModelWizard.TitleHeader, innerPanel: JPanel): JPanel
  }

  init {
    this.title = title
    init()
  }

  override fun createCenterPanel(): JComponent =
    customLayout.decorate(wizard.titleHeader, JPanel(BorderLayout()).apply { add(wizard.currentStep.component) })

  override fun createSouthPanel(): JComponent = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
    add(JButton("Cancel").apply { addActionListener { close(CANCEL_EXIT_CODE) } })
    add(JButton("Finish").apply {
      addActionListener {
        wizard.finish()
        close(OK_EXIT_CODE)
      }
    })
  }
}
