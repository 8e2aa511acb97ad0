package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Pointer

/** The Objective-C runtime and CoreFoundation calls that [Foundation] makes. */
@Suppress("FunctionName")
interface NativeInteropFoundationMac : Library {
  fun objc_getClass(className: String): ID

  fun sel_registerName(selectorName: String): Pointer

  fun CFStringConvertEncodingToNSStringEncoding(encoding: Long): Long
}
