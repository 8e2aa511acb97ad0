/*
 * Fills a caller's array-backed ByteBuffer from an InputStream, advancing its position after each
 * read, and reports whether any byte arrived.
 */
@file:JvmName("ProcessesRunnerBlockingKt")

package com.jetbrains.toolbox.processes

import java.io.InputStream
import java.nio.ByteBuffer

internal const val CHAR_BUFFER_SIZE = 1024 * 16

/**
 * 16384 chars times two gives 32768 bytes.
 */
internal const val BYTES_BUFFER_SIZE = CHAR_BUFFER_SIZE * 2

internal fun InputStream.readAvailableByteBuffer(buff: ByteBuffer): ReadResult {
  var totalReadBytes = 0
  while (true) {
    // Capping the length at available() keeps this read from blocking; with nothing available,
    // read returns 0 and the loop stops.
    val readBytes = read(buff.array(), buff.arrayOffset() + buff.position(), minOf(available(), buff.remaining()))
    if (readBytes <= 0) {
      break
    }
    totalReadBytes += readBytes
    buff.position(buff.position() + readBytes)

    Thread.yield()

    if (!buff.hasRemaining()) {
      break
    }
  }

  return if (totalReadBytes > 0) {
    ReadResult.NEW_DATA_ARRIVED
  } else {
    ReadResult.NOT_AVAILABLE
  }
}

internal fun InputStream.readToEnd(buff: ByteBuffer): ReadResult {
  var totalReadBytes = 0
  while (true) {
    // This read may block until data arrives or the stream ends.
    val readBytes = read(buff.array(), buff.arrayOffset() + buff.position(), buff.remaining())
    if (readBytes <= 0) {
      break
    }
    totalReadBytes += readBytes
    buff.position(buff.position() + readBytes)

    Thread.yield()

    if (!buff.hasRemaining()) {
      break
    }
  }

  return if (totalReadBytes > 0) {
    ReadResult.NEW_DATA_ARRIVED
  } else {
    ReadResult.NOT_AVAILABLE
  }
}
