package com.google.gct.login2.ui

import java.awt.Color
import java.awt.Image
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

private const val AVATAR_SIZE = 64

/**
 * A round avatar [scale] times the full size: [picture] cut to a circle, or without a picture one
 * solid circle, blue for a logged-in user and grey otherwise.
 */
fun createAvatar(picture: Image?, scale: Float, isLoggedIn: Boolean): Icon {
  val size = (AVATAR_SIZE * scale).toInt()
  val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
  image.createGraphics().apply {
    setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    val circle = Ellipse2D.Float(0f, 0f, size.toFloat(), size.toFloat())
    if (picture == null) {
      color = if (isLoggedIn) Color(0x4285F4) else Color(0x9AA0A6)
      fill(circle)
    } else {
      clip(circle)
      drawImage(picture, 0, 0, size, size, null)
    }
    dispose()
  }
  return ImageIcon(image)
}
