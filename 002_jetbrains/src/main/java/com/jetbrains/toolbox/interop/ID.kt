package com.jetbrains.toolbox.interop

import com.sun.jna.NativeLong

/** An Objective-C object or class reference (`id`), as returned by the runtime. */
class ID @JvmOverloads constructor(peer: Long = 0) : NativeLong(peer) {
  override fun toByte(): Byte = toLong().toByte()

  override fun toShort(): Short = toLong().toShort()
}
