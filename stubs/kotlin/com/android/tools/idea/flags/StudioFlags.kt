/* Stand-in for the IDE's flags: each is overridden by -Dstudio.flags.<id>=value. */
package com.android.tools.idea.flags

class Flag<T>(val id: String, private val defaultValue: T, private val parse: (String) -> T) {
  fun get(): T = System.getProperty("studio.flags.$id")?.let(parse) ?: defaultValue
}

object StudioFlags {
  @JvmField val SHOW_OEM_LAB_DEVICES = Flag("directaccess.show.oem.lab.devices", false, String::toBoolean)
  @JvmField val DIRECT_ACCESS_CREATE_PROJECT = Flag("directaccess.create.project", false, String::toBoolean)
  @JvmField val DIRECT_ACCESS_ENDPOINT = Flag("directaccess.endpoint", "devicestreaming.googleapis.com:443") { it }
  @JvmField val CHIME_ENDPOINT = Flag("chime.endpoint", "notifications-pa.googleapis.com") { it }
  @JvmField val ENABLE_COMBINED_LOGIN_UI = Flag("login.combined.ui", true, String::toBoolean)
}
