package com.google.gct.login2

/** An OAuth scope that a [LoginFeature] requests. First-party scopes come with every sign-in. */
enum class OAuthScope(val url: String, val description: String, private val firstParty: Boolean) {
  EMAIL("https://www.googleapis.com/auth/userinfo.email", "See your primary Google Account email address", true),
  PROFILE("https://www.googleapis.com/auth/userinfo.profile", "See your personal info", true),
  CLOUD_PLATFORM(
    "https://www.googleapis.com/auth/cloud-platform",
    "See, edit, configure, and delete your Google Cloud data",
    false,
  );

  fun is1P(): Boolean = firstParty
}

/** "No scope", "1 scope" or "N scopes". */
fun Set<OAuthScope>.toText(): String =
  when (size) {
    0 -> "No scope"
    1 -> "1 scope"
    else -> "$size scopes"
  }
