package com.google.gct.login2.ui

import com.google.gct.login2.CredentialedUser
import com.google.gct.login2.GoogleLoginService
import com.google.gct.login2.ui.GoogleLoginUI.Colors.SettingsPanel
import com.google.gct.login2.ui.GoogleLoginUI.Colors.foreground
import com.google.gct.login2.ui.GoogleLoginUI.Colors.secondaryForeground
import com.google.gct.login2.ui.GoogleLoginUI.hideHoverEffect
import com.google.gct.login2.ui.GoogleLoginUI.showHoverEffect
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.VerticalFlowLayout
import com.intellij.ui.RelativeFont
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBEmptyBorder
import com.intellij.util.ui.JBUI.Borders.empty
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

/**
 * One panel is reused for every row, so each call to getListCellRendererComponent must reset all
 * the text, icons and colours it shows.
 */
internal class UsersListCellRenderer(list: JList<CredentialedUser?>?) : ListCellRenderer<CredentialedUser?> {
  /**
   * Keyed by the picture, so each distinct picture is scaled into an icon only once. Null pictures
   * never enter the cache.
   */
  private val avatars = mutableMapOf<Image, Icon>()

  private val avatarLabel = JBLabel().apply { border = JBEmptyBorder(4, 8, 4, 4) }

  private val nameComponent = SimpleColoredComponent().apply { isOpaque = false }

  private val emailComponent = SimpleColoredComponent().apply {
    isOpaque = false
    font = RelativeFont.SMALL.derive(font)
  }

  private val activeLabel = RoundRectPanel().apply {
    border = empty()
    isOpaque = true
    add(
      SimpleColoredComponent().apply {
        append("Currently active")
        isOpaque = false
        border = empty(0, 2)
      }
    )
  }

  private val renderer: JPanel = JPanel(BorderLayout()).apply {
    add(avatarLabel, BorderLayout.WEST)
    add(
      JPanel(VerticalFlowLayout(1, 5, 0, true, false)).apply {
        add(nameComponent)
        add(emailComponent)
        add(
          JPanel(BorderLayout()).apply {
            border = empty(3)
            isOpaque = false
            add(
              activeLabel,
              BorderLayout.WEST
            )
          }
        )
        isOpaque = false
      },
      BorderLayout.CENTER
    )
    border = JBEmptyBorder(4)
  }

  /**
   * -1 means no row is under the mouse.
   */
  private var hoverIdx = -1

  init {
    if (list != null) {
      renderer.background = list.background
    }
    if (list != null) {
      // Tracks the row under the mouse so it can be painted with a hover effect
      val mouseAdapter = object : MouseAdapter() {
        override fun mouseMoved(e: MouseEvent) {
          // Repainting only when the row index changes keeps ordinary mouse motion from repainting
          // the list on every event.
          val idx = list.locationToIndex(e.point)
          if (idx != hoverIdx) {
            hoverIdx = idx
            list.repaint()
          }
        }

        override fun mouseExited(e: MouseEvent) {
          hoverIdx = -1
          list.repaint()
        }
      }
      list.addMouseListener(mouseAdapter)
      list.addMouseMotionListener(mouseAdapter)
    }
  }

  override fun getListCellRendererComponent(list: JList<out CredentialedUser?>, value: CredentialedUser, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
    // Cleared first because the components still hold the previous row's text.
    nameComponent.clear()
    nameComponent.append(value.fullName ?: value.email)
    emailComponent.clear()
    emailComponent.append(value.email).apply {
      foreground = secondaryForeground
    }
    // Only the first row is given the logged-in avatar style.
    avatarLabel.icon = getOrCreateAvatar(value.picture, index == 0)
    // The chip shows only for the user equal to the current value of the active user flow.
    activeLabel.isVisible = service<GoogleLoginService>().activeUserFlow.value == value

    // The renderer sets the list's cursor. It is a hand whenever any row is hovered.
    if (hoverIdx != -1) {
      list.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    } else {
      list.cursor = Cursor.getDefaultCursor()
    }

    // Selection takes precedence over hover, and hover takes precedence over the plain style.
    if (isSelected) {
      renderer.background = list.selectionBackground
      renderer.foreground = list.selectionForeground

      nameComponent.foreground = list.selectionForeground
      emailComponent.foreground = list.selectionForeground
      activeLabel.background = SettingsPanel.selectedActiveChip
      activeLabel.foreground = foreground
    }
    else if (index == hoverIdx) {
      showHoverEffect(renderer)
      nameComponent.foreground = list.selectionForeground
      emailComponent.foreground = list.selectionForeground
    }
    else {
      hideHoverEffect(renderer, list.background)
      renderer.foreground = list.foreground

      nameComponent.foreground = list.foreground
      emailComponent.foreground = secondaryForeground
      activeLabel.background = SettingsPanel.defaultActiveChip
      activeLabel.foreground = foreground
    }

    return renderer
  }

  @VisibleForTesting
  fun getOrCreateAvatar(picture: Image?, isLoggedIn: Boolean): Icon {
    return picture?.let {
      avatars.computeIfAbsent(it) { key ->
        createAvatar(key, 0.5f, isLoggedIn)
      }
    } ?: createAvatar(null, 0.5f, isLoggedIn)
  }
}
