/* Stand-in for Jewel's theme: the text colours and style of the Swing look and feel in use. */
package org.jetbrains.jewel.foundation.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import javax.swing.UIManager

object JewelTheme {
  val globalColors: GlobalColors
    get() = GlobalColors(TextColors(info = swingColor("Label.disabledForeground")))

  val defaultTextStyle: TextStyle
    get() = TextStyle(
      color = swingColor("Label.foreground", Color.Black),
      fontSize = (UIManager.getFont("Label.font")?.size ?: 13).sp,
      fontWeight = FontWeight.Normal,
    )
}

class GlobalColors(val text: TextColors)

class TextColors(val info: Color)

/** The look and feel's colour [key], or [default] where it has none. */
internal fun swingColor(key: String, default: Color = Color.Gray): Color =
  UIManager.getColor(key)?.let { Color(it.rgb) } ?: default
