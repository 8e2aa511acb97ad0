/*
 * Copies bytes into native JNA memory followed by a zero byte, so native code can read them as C
 * strings.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Memory

class CloseableMemory(size: Long) : Memory(size)

fun byteArrayPointer(data: ByteArray): CloseableMemory =
    CloseableMemory(data.size.toLong() + 1).also { ptr ->
        ptr.write(0, data, 0, data.size)
        ptr.setByte(data.size.toLong(), 0) // null-terminated
    }

/**
 * Kotlin encodes the string as UTF-8.
 */
fun stringPointer(str: String): CloseableMemory = byteArrayPointer(str.toByteArray())
