/* Stand-in for Jewel's icon keys: each key is drawn as a plain placeholder, one solid shape. */
package org.jetbrains.jewel.ui.icon

import androidx.compose.ui.graphics.Color

class IconKey(val id: String, val color: Color)
