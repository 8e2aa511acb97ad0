/*
 * Copies a string's bytes, or a byte array, into newly allocated native memory followed by one
 * zero byte, giving a null-terminated buffer.
 */
package com.jetbrains.toolbox.interop

fun stringPointer(str: String) =
  byteArrayPointer(str.toByteArray())

fun byteArrayPointer(data: ByteArray) =
  CloseableMemory(data.size.toLong() + 1).also {
    it.write(0, data, 0, data.size)
    it.setByte(data.size.toLong(), 0.toByte());
  }
