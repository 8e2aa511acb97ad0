/*
 * Gives a JNA view of a native GError record at the given pointer, laid out as domain, code and
 * message.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Structure.FieldOrder("domain", "code", "message")
class GError(pointer: Pointer) : Structure(pointer) {
  @JvmField var domain: Int = 0
  @JvmField var code: Int = 0
  @JvmField var message: String? = null
}
