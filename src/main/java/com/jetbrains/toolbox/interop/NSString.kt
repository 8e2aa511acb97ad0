/*
 * Creates an NSString by sending alloc to the NSString class, then initializing the instance from
 * the string's UTF-16LE bytes. The CoreFoundation encoding constant is converted to its Foundation
 * form first.
 */
package com.jetbrains.toolbox.interop

object NSString {
  @JvmStatic
  fun create(s: String): ID {
    val utf16 = s.toByteArray(Charsets.UTF_16LE)
    val encoding = Foundation.convertCFEncodingToNS(Foundation.kCFStringEncodingUTF16LE.toLong())
    val allocated = Foundation.invoke(Foundation.getClass("NSString"), "alloc")
    // The length is in bytes, not characters, e.g. "ab" gives 4.
    return Foundation.invoke(allocated, "initWithBytes:length:encoding:", utf16, utf16.size, encoding)
  }
}
