/* Stand-in for the IDE platform's scroll pane: a plain Swing JScrollPane. */
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JScrollPane

class JBScrollPane(view: Component) : JScrollPane(view)
