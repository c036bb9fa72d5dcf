/* Stand-in for the IDE platform's disposables: a tree of parents and children, disposed once. */
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
