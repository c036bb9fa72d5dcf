/*
 * Stand-in for the IDE platform's project: the Google Cloud project chosen for it and its project
 * services, each made once with the project and a coroutine scope, as the IDE does.
 */
package com.intellij.openapi.project

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class Project(val cloudProjectId: String?) {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val services = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(
      services.computeIfAbsent(serviceClass) {
        it.getDeclaredConstructor(Project::class.java, CoroutineScope::class.java).newInstance(this, scope)
      }
    )
}
