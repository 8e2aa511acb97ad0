package com.jetbrains.toolbox.interop

import com.sun.jna.NativeLong

/**
 * Holds an Objective-C object handle as a native long, defaulting to 0.
 */
class ID @JvmOverloads constructor(peer: Long = 0) : NativeLong(peer) {
  override fun toByte(): Byte = toLong().toByte()

  override fun toShort(): Short = toLong().toShort()
}
