/* Stand-in for the IDE platform's empty border (no screen scaling here). */
package com.intellij.util.ui

import javax.swing.border.EmptyBorder

open class JBEmptyBorder(top: Int, left: Int, bottom: Int, right: Int) : EmptyBorder(top, left, bottom, right) {
  constructor(offset: Int) : this(offset, offset, offset, offset)
}
