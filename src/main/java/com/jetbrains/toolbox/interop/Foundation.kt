/*
 * Provides Objective-C messaging on macOS through JNA. Init loads the native library into
 * NativeInteropFoundationMac and takes one more function from the same library as a raw JNA
 * Function. Every message send goes through that Function with the receiver and selector first.
 * The names used for logging and loading come from a decoded string table.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Function
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.lang.reflect.Proxy
import kotlin.jvm.JvmStatic
import org.tinylog.kotlin.Logger

object Foundation {
  /**
   * This is declared before the init block so the table exists when init reads from it; Kotlin
   * runs initializers in text order.
   */
  private val encryptedStrings = decodeStrings()
  private val foundation: NativeInteropFoundationMac
  private val myObjcMsgSend: Function

  const val kCFStringEncodingUTF16LE = 0x14000100

  init {
    try {
      // Shifting left by 3 converts the pointer size from bytes to bits, e.g. 8 becomes 64.
      Logger.info(encryptedStrings[5] + (Native.POINTER_SIZE shl 3) + encryptedStrings[9])
    } catch (t: Throwable) {
      Logger.error(t, encryptedStrings[3])
    }

    foundation = Native.load(encryptedStrings[6], NativeInteropFoundationMac::class.java, mapOf(encryptedStrings[21] to encryptedStrings[4]))
    // Unwraps the JNA proxy's handler to reuse the native library already opened for foundation,
    // rather than loading it a second time.
    myObjcMsgSend = (Proxy.getInvocationHandler(foundation) as Library.Handler).nativeLibrary.getFunction(encryptedStrings[17])
  }

  /**
   * Builds the argument array with the receiver first, the selector second, then the caller's
   * arguments. For example, two arguments give an array of four.
   */
  private fun prepInvoke(id: ID?, selector: Pointer, vararg args: Any): Array<Any?> {
    val full = arrayOfNulls<Any>(args.size + 2)
    full[0] = id
    full[1] = selector
    System.arraycopy(args, 0, full, 2, args.size)
    return full
  }

  @JvmStatic
  fun getClass(name: String): ID {
    return foundation.objc_getClass(name)
  }

  @JvmStatic
  fun invoke(obj: ID, method: String, vararg args: Any): ID {
    return invoke(obj, createSelector(method), *args)
  }

  @JvmStatic
  fun invoke(obj: ID, method: Pointer, vararg args: Any): ID {
    // The native result is read as a long and wrapped in an ID, so object handles and integer
    // results both come back this way.
    return ID(myObjcMsgSend.invokeLong(prepInvoke(obj, method, *args)))
  }

  @JvmStatic
  fun createSelector(sel: String): Pointer {
    return foundation.sel_registerName(sel)
  }

  @JvmStatic
  fun convertCFEncodingToNS(cfEncoding: Long): Long {
    // The mask keeps the low 40 bits of the converted value.
    return foundation.CFStringConvertEncodingToNSStringEncoding(cfEncoding) and 0xffffffffffL
  }

  @JvmStatic
  fun nsString(str: String): ID {
    return NSString.create(str)
  }

  // Strings are stored XOR-encoded in two runs; every entry after the first of a run is preceded by its length
  private fun decodeStrings(): Array<String> {
    val strings = Array(22) { "" }
    var index = 0
    for ((data, key, firstLength) in listOf(Triple("", 29, 4), Triple("", 124, 30))) {
      var length = firstLength
      var pos = -1
      while (true) {
        pos++
        strings[index++] = decodeString(key, toMaskedChars(data.substring(pos, pos + length)))
        pos += length
        if (pos >= data.length) {
          break
        }
        length = data[pos].code
      }
    }
    return strings
  }

  private fun toMaskedChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x4e).toChar()
    }
    return chars
  }

  private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 27
        1 -> 19
        2 -> 35
        3 -> 68
        4 -> 31
        5 -> 103
        else -> 78
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // intern() makes equal decoded strings share one instance.
    return String(chars).intern()
  }
}
