/*
 * Wraps a device session's resource name and derives the project id from it.
 */
package com.google.services.firebase.directaccess.client.model

import com.google.cloud.devicestreaming.v1.DeviceSession

/** The resource name of a device session: `projects/{project}/deviceSessions/{session}`. */
data class DeviceSessionName(val resourceName: String) {
  /**
   * For example, projects/p1/deviceSessions/s gives p1.
   */
  val projectId: String
    get() = resourceName.removePrefix("projects/").substringBefore('/')
}

val DeviceSession.deviceSessionName: DeviceSessionName
  get() = DeviceSessionName(name)
