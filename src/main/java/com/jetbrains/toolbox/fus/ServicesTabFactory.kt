/*
 * Provides a singleton zero-argument function that builds a new FusFieldDescriptions.UITabAction
 * on each invoke. The FunctionReferenceImpl name and signature come from lookupNames[0] and
 * lookupNames[1], which are decoded at load time through decodeLookupNames, toCharArrayPadded and
 * xorDecode.
 */
package com.jetbrains.toolbox.fus

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal object ServicesTabFactory: FunctionReferenceImpl(0, FusFieldDescriptions.UITabAction::class.java, lookupNames[0], lookupNames[1], 0), Function0<FusFieldDescriptions.UITabAction> {
   override fun invoke(): FusFieldDescriptions.UITabAction {
      return FusFieldDescriptions.UITabAction()
   }
}

private fun toCharArrayPadded(text: String): CharArray {
   val chars: CharArray = text.toCharArray()
   if (chars.size < 2) {
      // A single-character chunk is first XORed with 125, the same value as the index-6 mask.
      chars[0] = (chars[0].code xor 125).toChar()
   }
   return chars
}

private fun xorDecode(key: Int, chars: CharArray): String {
   for (index in chars.indices) {
      val mask = when (index % 7) {
         0 -> 1
         1 -> 117
         2 -> 119
         3 -> 65
         4 -> 25
         5 -> 1
         else -> 125
      }
      // With key 22, indices 0 and 5 both use 22 xor 1 = 23, while index 1 uses 22 xor 117 = 99.
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
   }
   return String(chars).intern()
}

// Splits the packed string into length-prefixed chunks and decodes each into the reference's name and signature.
private fun decodeLookupNames(): Array<String> {
   // Two slots are enough because the object reads only indices 0 and 1. count advances once per
   // decoded chunk.
   val names = arrayOfNulls<String>(2)
   var count = 0
   val encoded = ""
   val length = "".length
   var chunkLength = 6
   var offset = -1
   while (true) {
      offset++
      names[count++] = xorDecode(22, toCharArrayPadded(encoded.substring(offset, offset + chunkLength)))
      offset += chunkLength
      if (offset >= length) {
         break
      }
      chunkLength = encoded[offset].code
   }
   @Suppress("UNCHECKED_CAST")
   return names as Array<String>
}

private val lookupNames: Array<String> = decodeLookupNames()
