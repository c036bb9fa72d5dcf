/* Stand-in for Jewel's platform icon keys: only the icons the project uses. */
package org.jetbrains.jewel.ui.icons

import androidx.compose.ui.graphics.Color
import org.jetbrains.jewel.ui.icon.IconKey

object AllIconsKeys {
  object General {
    val Information = IconKey("general/information", Color(0xFF3574F0))
    val SuccessLogin = IconKey("general/successLogin", Color(0xFF5FB865))
  }
}
