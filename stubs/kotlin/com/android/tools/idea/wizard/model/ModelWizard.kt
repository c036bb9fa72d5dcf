/*
 * Stand-in for the IDE's wizard framework: steps that edit models, and finishing, which hands each
 * model its results. Its callers build one-step wizards, so it has no Back/Next.
 */
package com.android.tools.idea.wizard.model

import com.android.tools.idea.observable.ObservableValue
import com.android.tools.idea.observable.ValueProperty
import javax.swing.Icon
import javax.swing.JComponent

abstract class WizardModel {
  /** Called once the user finishes the wizard. */
  abstract fun handleFinished()
}

abstract class ModelWizardStep<M : WizardModel>(val model: M, val title: String, val icon: Icon? = null) {
  abstract val component: JComponent
}

class ModelWizard private constructor(private val steps: List<ModelWizardStep<*>>) {
  val currentStep: ModelWizardStep<*> get() = steps.first()

  /** The current step's title and icon. */
  val titleHeader: TitleHeader = object : TitleHeader {
    private val title = ValueProperty(currentStep.title)
    private val icon = ValueProperty(currentStep.icon)

    override fun title() = title

    override fun stepIcon() = icon
  }

  fun finish() = steps.map { it.model }.distinct().forEach { it.handleFinished() }

  class Builder {
    private val steps = mutableListOf<ModelWizardStep<*>>()

    fun addStep(step: ModelWizardStep<*>): Builder = apply { steps += step }

    fun build() = ModelWizard(steps.toList())
  }

  interface TitleHeader {
    fun title(): ObservableValue<String>

    fun stepIcon(): ObservableValue<Icon?>
  }
}
