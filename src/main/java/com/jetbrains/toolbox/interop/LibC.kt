/*
 * Binds lazily to the C library through JNA, exposing only the glibc version query, and loads it
 * on first access.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Native

@Suppress("FunctionName")
interface LibC : Library {
  fun gnu_get_libc_version(): String

  companion object {
    val INSTANCE: LibC by lazy { Native.load("c", LibC::class.java) }
  }
}
