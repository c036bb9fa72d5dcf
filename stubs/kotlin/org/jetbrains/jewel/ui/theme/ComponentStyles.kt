/* Stand-in for Jewel's component styles: colours of the Swing look and feel in use. */
package org.jetbrains.jewel.ui.theme

import androidx.compose.ui.graphics.Color
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.swingColor

class ButtonStyle(val borderColor: Color)

class LinkStyle(val colors: LinkColors)

class LinkColors(val content: Color)

val JewelTheme.defaultButtonStyle: ButtonStyle
  get() = ButtonStyle(swingColor("Button.focus", Color(0xFF3574F0)))

val JewelTheme.linkStyle: LinkStyle
  get() = LinkStyle(LinkColors(swingColor("Component.linkColor", Color(0xFF2675BF))))
