package com.google.gct.login2

import com.intellij.openapi.diagnostic.Logger
import java.net.ServerSocket

internal val log = Logger.getInstance("com.google.gct.login2")

/** The user refused the sign-in, or it was cancelled. */
class RequestCancelledException : Exception("Request cancelled.")

/** A loopback port that is free now. */
fun getUnusedPort(): Int = ServerSocket(0).use { it.localPort }
