/* Stand-in for the IDE platform's client id: this stand-in has only the local client. */
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    val currentOrNull: ClientId? get() = ClientId("Host")
  }
}
