/*
 * Supplies the layout pieces shared by the onboarding pages: a column that stacks a header over
 * the page content, an 18 sp header text, and a checkbox row with an icon, a title and an
 * info-coloured comment. The checkbox row keeps its own checked state and passes each toggle to
 * the caller, which is how the chooser step edits the set of chosen features.
 */
package com.google.gct.login2.ui.onboarding.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Dimension
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Checkbox
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey

/** Size of the sign-in dialogs' Compose pages. */
val DIALOG_SIZE = Dimension(640, 400)

/** A wizard page: its header above its content. */
@Composable
fun InnerWizardContentPage(headerContent: @Composable () -> Unit, pageContent: @Composable () -> Unit) {
  Column {
    headerContent()
    pageContent()
  }
}

@Composable
fun PageHeaderText(text: AnnotatedString) {
  // Only the size is set here; bold runs come from the AnnotatedString, as in
  // CombinedSignedInPageTitle.
  Text(text, fontSize = 18.sp)
}

/** A checkbox starting at [initialValue], then the icon, the [checkboxText] and the [comment] below it. */
@Composable
fun CheckboxWithComment(
  checkboxText: AnnotatedString,
  iconKey: IconKey,
  comment: String,
  initialValue: Boolean,
  onCheckStateChanged: (Boolean) -> Unit,
) {
  // remember keeps this value across recompositions, so initialValue is read only once; a
  // different initialValue passed later does not change the box.
  var checked by remember { mutableStateOf(initialValue) }
  Row(verticalAlignment = Alignment.Top) {
    // The local value is set before the callback runs, so the box redraws with the new value
    // whatever the callback does.
    Checkbox(checked = checked, onCheckedChange = {
      checked = it
      onCheckStateChanged(it)
    })
    Spacer(Modifier.width(8.dp))
    Icon(key = iconKey, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Column {
      Text(checkboxText)
      Text(comment, color = JewelTheme.globalColors.text.info)
    }
  }
}
