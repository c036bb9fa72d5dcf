/*
 * Stand-in for the IDE platform's application (the host that loads this plug-in). Services and
 * extensions come from the plug-in's own META-INF/plugin.xml, as the IDE would register them:
 * <applicationService serviceImplementation=…/> and <extensions defaultExtensionNs=…><tag
 * implementation=…/></extensions>. Any other class asked for as a service is a light service.
 */
package com.intellij.openapi.application

import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.w3c.dom.Element

interface Application {
  fun <T> getService(serviceClass: Class<T>): T
}

object ApplicationManager {
  private val application = StandInApplication()

  @JvmStatic
  fun getApplication(): Application = application
}

/** The services and extensions of META-INF/plugin.xml, each made once, on first use. */
internal class StandInApplication : Application {
  private val instances = ConcurrentHashMap<Class<*>, Any>()
  private val lock = Any()
  private val pluginXml: Element? by lazy {
    javaClass.classLoader.getResourceAsStream("META-INF/plugin.xml")?.use {
      DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement
    }
  }

  /** Serves the services' coroutine scopes, as the IDE hands one to a service's constructor. */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  @Suppress("UNCHECKED_CAST")
  override fun <T> getService(serviceClass: Class<T>): T {
    instances[serviceClass]?.let { return it as T }
    return synchronized(lock) {
      instances.getOrPut(serviceClass) { create(implementationOf(serviceClass)) } as T
    }
  }

  private fun implementationOf(serviceClass: Class<*>): Class<*> {
    val services = pluginXml?.getElementsByTagName("applicationService") ?: return serviceClass
    for (i in 0 until services.length) {
      val element = services.item(i) as Element
      val declared = element.getAttribute("serviceInterface").ifEmpty { element.getAttribute("serviceImplementation") }
      if (declared == serviceClass.name) return Class.forName(element.getAttribute("serviceImplementation"))
    }
    return serviceClass
  }

  /** The implementations registered for the extension point [name], in plugin.xml order. */
  fun <T> extensions(name: String): List<T> {
    val result = mutableListOf<T>()
    val extensions = pluginXml?.getElementsByTagName("extensions") ?: return result
    for (i in 0 until extensions.length) {
      val element = extensions.item(i) as Element
      val namespace = element.getAttribute("defaultExtensionNs")
      val children = element.childNodes
      for (j in 0 until children.length) {
        val child = children.item(j) as? Element ?: continue
        if ("$namespace.${child.tagName}" == name) {
          @Suppress("UNCHECKED_CAST")
          result.add(getService(Class.forName(child.getAttribute("implementation"))) as T)
        }
      }
    }
    return result
  }

  private fun create(implementation: Class<*>): Any {
    val withScope = implementation.declaredConstructors.firstOrNull {
      it.parameterTypes.contentEquals(arrayOf(CoroutineScope::class.java))
    }
    if (withScope != null) return withScope.apply { isAccessible = true }.newInstance(scope)
    runCatching { implementation.getField("INSTANCE").get(null) }.getOrNull()?.let { return it }
    return implementation.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
  }
}
