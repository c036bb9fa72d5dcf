/*
 * Looks up sign-in strings by key in a resource bundle that is loaded on first use.
 */
package com.google.gct.login2

import java.util.ResourceBundle

/** The sign-in strings of messages/GoogleLoginBundle.properties. */
object GoogleLoginBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.GoogleLoginBundle") }

  fun message(key: String): String = bundle.getString(key)
}
