/* Stand-in for the IDE platform's service API: a service is one instance per application. */
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

@Target(AnnotationTarget.CLASS)
annotation class Service

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)
