/*
 * Holds a serializable port and secret, plus one shared, mutable, nullable lastSecret.
 */
package com.jetbrains.toolbox.fleet

import kotlinx.serialization.Serializable

@Serializable
data class ProcData(val port: Int, val secret: String) {
  companion object {
    /**
     * Java callers get static getter and setter methods for this property.
     */
    @JvmStatic
    var lastSecret: String? = ""
  }
}
