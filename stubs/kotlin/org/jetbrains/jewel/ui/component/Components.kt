/* Stand-in for Jewel's basic components: Compose foundation versions in the Swing look and feel's colours. */
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.swingColor
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.theme.ButtonStyle

@Composable
fun Text(
  text: String,
  modifier: Modifier = Modifier,
  color: Color = Color.Unspecified,
  fontSize: TextUnit = TextUnit.Unspecified,
  fontWeight: FontWeight? = null,
) = Text(AnnotatedString(text), modifier, color, fontSize, fontWeight)

/** Text in the theme's style; its link annotations open on a click. */
@Composable
fun Text(
  text: AnnotatedString,
  modifier: Modifier = Modifier,
  color: Color = Color.Unspecified,
  fontSize: TextUnit = TextUnit.Unspecified,
  fontWeight: FontWeight? = null,
) {
  val style = JewelTheme.defaultTextStyle.merge(TextStyle(color = color, fontSize = fontSize, fontWeight = fontWeight))
  BasicText(text, modifier, style)
}

/** The icon [key] drawn as a disc in the key's colour. */
@Composable
fun Icon(key: IconKey, contentDescription: String?, modifier: Modifier = Modifier) {
  val described = if (contentDescription == null) modifier else modifier.semantics { this.contentDescription = contentDescription }
  Canvas(described.size(16.dp)) { drawCircle(key.color) }
}

@Composable
fun Checkbox(checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
  val shape = RoundedCornerShape(3.dp)
  Box(
    modifier
      .size(16.dp)
      .alpha(if (enabled) 1f else 0.4f)
      .toggleable(checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange)
      .border(1.dp, swingColor("CheckBox.shadow"), shape)
      .padding(3.dp)
  ) {
    // Checked shows a filled square in a fixed blue, where Jewel's checkbox draws a check mark.
    if (checked) Box(Modifier.fillMaxSize().background(Color(0xFF3574F0), shape))
  }
}

@Composable
fun OutlinedButton(
  onClick: () -> Unit,
  enabled: Boolean,
  style: ButtonStyle,
  content: @Composable RowScope.() -> Unit,
) {
  val shape = RoundedCornerShape(4.dp)
  // Only the style's border colour is used and no modifier can be passed, whereas Jewel's outlined
  // button takes a modifier and its style also sets colours and sizes for each state.
  Row(
    Modifier
      .alpha(if (enabled) 1f else 0.4f)
      .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
      .border(1.dp, style.borderColor, shape)
      .padding(horizontal = 14.dp, vertical = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
    content = content,
  )
}
