/*
 * Provides a pointer-sized native out-parameter for a GError that starts as null, and wraps and
 * reads the struct once a callee fills it.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.ByReference

class GErrorByRef : ByReference(Native.POINTER_SIZE) {
  init {
    // Starting at null lets getValue return null when the callee reports no error.
    pointer.setPointer(0, Pointer.NULL)
  }

  fun getValue(): GError? =
      pointer.getPointer(0)
          ?.takeIf { it != Pointer.NULL }
          ?.let { GError(it).apply(GError::read) }
}
