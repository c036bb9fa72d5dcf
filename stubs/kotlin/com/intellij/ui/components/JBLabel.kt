/* Stand-in for the IDE platform's label: a plain Swing JLabel. */
package com.intellij.ui.components

import javax.swing.JLabel

open class JBLabel(text: String = "") : JLabel(text)
