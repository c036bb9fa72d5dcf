/* Stand-in for the IDE platform's list: a plain Swing JList. */
package com.intellij.ui.components

import javax.swing.JList
import javax.swing.ListModel

open class JBList<E>(model: ListModel<E>) : JList<E>(model)
