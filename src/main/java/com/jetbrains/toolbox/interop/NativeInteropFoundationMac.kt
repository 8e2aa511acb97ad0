/*
 * Declares the JNA interface behind Foundation for class lookup, selector registration and
 * encoding conversion.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Pointer

@Suppress("FunctionName")
interface NativeInteropFoundationMac : Library {
  fun objc_getClass(className: String): ID

  fun sel_registerName(selectorName: String): Pointer

  fun CFStringConvertEncodingToNSStringEncoding(encoding: Long): Long
}
