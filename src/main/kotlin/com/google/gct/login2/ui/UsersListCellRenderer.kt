/*
 * Renders each CredentialedUser row of a Swing list as an avatar beside a bold name, an email line
 * and a "Currently active" badge, reusing one panel for every row. When a list is passed in, the
 * constructor installs a mouse listener that keeps hoverIdx up to date and repaints the list.
 * getListCellRendererComponent then reads hoverIdx to choose hover colours and the cursor. Because
 * the same components serve every row, each call must reset their text, colours and visibility.
 */
package com.google.gct.login2.ui

import com.google.gct.login2.CredentialedUser
import com.google.gct.login2.GoogleLoginService
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.VerticalFlowLayout
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBEmptyBorder
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Cursor
import java.awt.Image
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer
import org.jetbrains.annotations.VisibleForTesting

class UsersListCellRenderer(list: JList<CredentialedUser>?) : ListCellRenderer<CredentialedUser> {
  /**
   * Avatar icons are cached per source Image. The isLoggedIn flag given on the first call for a
   * picture decides the cached icon, and later calls with another flag get that same icon.
   */
  private val avatars = mutableMapOf<Image, Icon>()
  private val avatarLabel = JBLabel()
  private val nameComponent = SimpleColoredComponent().apply { isOpaque = false }
  private val emailComponent = SimpleColoredComponent().apply { isOpaque = false }
  private val activeLabel = JPanel(BorderLayout())
    .apply {
      border = JBUI.Borders.empty(3)
      isOpaque = false
      add(RoundRectPanel()
            .apply {
              border = JBUI.Borders.empty()
              add(SimpleColoredComponent()
                    .apply {
                      append("Currently active")
                      isOpaque = false
                      border = JBUI.Borders.empty(0, 2)
                    }
              )
            }, BorderLayout.WEST)
    }
  /**
   * This one panel is returned for every row. Swing paints it and then reuses it, so any property
   * left unset in getListCellRendererComponent would carry over from the previous row.
   */
  private val renderer = JPanel(BorderLayout())
    .apply {
      add(avatarLabel, BorderLayout.WEST)
      val innerPanel = JPanel(VerticalFlowLayout(VerticalFlowLayout.MIDDLE, 5, 0, true, false))
      innerPanel.add(nameComponent)
      innerPanel.add(emailComponent)
      innerPanel.add(activeLabel)
      innerPanel.isOpaque = false
      add(innerPanel, BorderLayout.CENTER)
      border = JBEmptyBorder(4)
      // With a null list the panel keeps its default background.
      list?.let { background = it.background }
    }

  // Index of the row under the mouse pointer, or -1 when none.
  var hoverIdx: Int = -1

  init {
    // With a null list no listener is added, so hoverIdx stays -1 and no row ever gets hover
    // styling.
    when (list) {
      null -> Unit
      else -> object : MouseAdapter() {
        override fun mouseMoved(e: MouseEvent) {
          val index = list.locationToIndex(e.point)
          // The list is repainted only when the pointer crosses into another row, not on every
          // mouse move.
          if (index != hoverIdx) {
            hoverIdx = index
            list.repaint()
          }
        }

        override fun mouseExited(e: MouseEvent) {
          hoverIdx = -1
          list.repaint()
        }
      }
        .let {
          // One adapter is registered twice: mouseExited arrives through the MouseListener and
          // mouseMoved through the MouseMotionListener.
          list.addMouseListener(it)
          list.addMouseMotionListener(it)
        }
    }
  }

  override fun getListCellRendererComponent(
    list: JList<out CredentialedUser>,
    value: CredentialedUser,
    index: Int,
    isSelected: Boolean,
    cellHasFocus: Boolean
  ): Component {

    nameComponent.let {
      it.clear()
      // When the user has no name, the email is shown in bold here as well as on the line below.
      it.append(value.name ?: value.email, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
    }
    emailComponent.let {
      it.clear()
      it.append(value.email).also {
        it.foreground = GoogleLoginUI.Colors.secondaryForeground
      }
    }
    // Only the row at index 0 is passed as logged in.
    avatarLabel.icon = getOrCreateAvatar(value.picture, index == 0)
    // The badge shows only on the row equal to the service's current active user.
    activeLabel.isVisible = service<GoogleLoginService>().activeUserFlow.value == value

    // The cursor belongs to the whole list, so it becomes a hand whenever any row is hovered.
    list.cursor = if (hoverIdx != -1) Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) else Cursor.getDefaultCursor()

    // Selection colours take priority over hover, so a selected row under the pointer looks
    // selected.
    if (isSelected) {
      renderer.apply {
        background = list.selectionBackground
        foreground = list.selectionForeground
      }
      nameComponent.let {
        it.foreground = list.selectionForeground
      }
      emailComponent.let {
        it.foreground = list.selectionForeground
      }
    }
    else {
      if (index == hoverIdx) {
        renderer.showHoverEffect()
        nameComponent.let {
          it.foreground = list.selectionForeground
        }
        emailComponent.let {
          it.foreground = list.selectionForeground
        }
      }
      else {
        // The list background is passed in so that the hover effect is cleared back to the normal
        // row colour.
        renderer.hideHoverEffect(list.background)
        renderer.foreground = list.foreground
        nameComponent.let {
          it.foreground = list.foreground
        }
        emailComponent.let {
          it.foreground = GoogleLoginUI.Colors.secondaryForeground
        }
      }
    }
    return renderer
  }

  @VisibleForTesting
  fun getOrCreateAvatar(picture: Image?, isLoggedIn: Boolean): Icon =
    when (picture) {
      // A null picture is not cached, so a new icon is created on every paint.
      null -> createAvatar(null, 0.5f, isLoggedIn)
      else -> avatars.computeIfAbsent(picture) { clientImage ->
        createAvatar(clientImage, 0.5f, isLoggedIn)
      }
    }
}
