package com.google.gct.login2

/** The account that a sign-in offers first, if any. */
sealed class PreferredUser {
  object None : PreferredUser()

  data class User(val email: String) : PreferredUser()
}
