/* Stand-in for the IDE's Compose tooltip: Compose's TooltipArea, the tooltip in a bordered box. */
package com.android.tools.adtui.compose

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.swingColor

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LingeringTooltip(tooltip: @Composable () -> Unit, delayMillis: Int, content: @Composable () -> Unit) {
  TooltipArea(
    tooltip = {
      Box(Modifier.background(swingColor("ToolTip.background", Color.White)).border(1.dp, Color.Gray).padding(8.dp)) {
        tooltip()
      }
    },
    delayMillis = delayMillis,
    content = content,
  )
}
