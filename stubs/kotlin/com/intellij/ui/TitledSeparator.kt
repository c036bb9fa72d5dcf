/* Stand-in for the IDE platform's titled separator, here without a title: a horizontal line. */
package com.intellij.ui

import javax.swing.JSeparator

class TitledSeparator : JSeparator()
