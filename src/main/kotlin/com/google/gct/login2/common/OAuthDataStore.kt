package com.google.gct.login2.common

/** What is kept of one sign-in of [email] across restarts: the features it allowed and its refresh token. */
data class OAuthDataStore(val email: String, val featureKeys: List<String>, val refreshToken: String)
