/*
 * Stand-in for the IDE platform's dialog base: a modal Swing dialog built from the panels that a
 * subclass makes in init(). The window itself is made on show(), so a dialog can be built headless.
 */
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.Frame
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.WindowConstants
import javax.swing.border.Border

abstract class DialogWrapper(@Suppress("UNUSED_PARAMETER") canBeParent: Boolean) {
  /** Disposed when the dialog closes. */
  val disposable: Disposable = Disposer.newDisposable()
  var title: String = ""
  var isResizable: Boolean = true
  var exitCode: Int = CANCEL_EXIT_CODE
    private set

  /** What init() built: the centre panel above the south panel, inside the content border. */
  lateinit var contentPanel: JComponent
    private set
  private var window: JDialog? = null

  protected fun init() {
    contentPanel = JPanel(BorderLayout()).apply {
      border = createContentPaneBorder()
      createCenterPanel()?.let { add(it, BorderLayout.CENTER) }
      createSouthPanel()?.let { add(it, BorderLayout.SOUTH) }
    }
  }

  protected abstract fun createCenterPanel(): JComponent?

  protected open fun createContentPaneBorder(): Border? = BorderFactory.createEmptyBorder(8, 12, 8, 12)

  protected open fun createSouthPanel(): JComponent? = null

  /** Shows the dialog modally and returns once it is closed. */
  fun show() {
    val window = JDialog(null as Frame?, title, true).apply {
      contentPane = contentPanel
      isResizable = this@DialogWrapper.isResizable
      defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
      addWindowListener(object : WindowAdapter() {
        override fun windowClosing(e: WindowEvent) = close(CANCEL_EXIT_CODE)
      })
      pack()
      setLocationRelativeTo(null)
    }
    this.window = window
    window.isVisible = true
  }

  /** Closes the window, then disposes [disposable]. */
  fun close(exitCode: Int) {
    this.exitCode = exitCode
    window?.dispose()
    Disposer.dispose(disposable)
  }

  companion object {
    const val OK_EXIT_CODE = 0
    const val CANCEL_EXIT_CODE = 1
  }
}
