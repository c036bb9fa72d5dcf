/*
 * Contract for reading and writing a single boolean opt-in flag.
 */
package com.google.gct.login2.chime

interface ChimeApi {
  var optInStatus: Boolean
}
