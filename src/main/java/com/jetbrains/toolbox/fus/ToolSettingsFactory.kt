/*
 * Provides two zero-argument function-reference objects, one that builds a UISettings and one that
 * builds a ToolSettings. Each carries a name and signature decoded with XOR from packed text when
 * the file's top-level values initialize. lookupNames and strings use separate helper pairs that
 * differ only in their mask cycles and single-char masks.
 */
package com.jetbrains.toolbox.fus

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Passes arity 0, the owning class, the decoded name and signature, and flags 0 to
 * FunctionReferenceImpl.
 */
internal object ToolSettingsFactory: FunctionReferenceImpl(0, FusFieldDescriptions.UISettings::class.java, lookupNames[0], lookupNames[1], 0), Function0<FusFieldDescriptions.UISettings> {
   /**
    * Builds a new UISettings on every call.
    */
   override fun invoke(): FusFieldDescriptions.UISettings {
      return FusFieldDescriptions.UISettings()
   }
}

/**
 * Only a one-char chunk gets the extra XOR; longer chunks pass through unchanged.
 */
private fun toCharArrayPadded(text: String): CharArray {
   val chars: CharArray = text.toCharArray()
   if (chars.size < 2) {
      chars[0] = (chars[0].code xor 29).toChar()
   }
   return chars
}

/**
 * Each char is XORed with the key and a mask that cycles every seven positions; for example, index
 * 8 uses the mask from case 1.
 */
private fun xorDecode(key: Int, chars: CharArray): String {
   for (index in chars.indices) {
      val mask = when (index % 7) {
         0 -> 11
         1 -> 33
         2 -> 38
         3 -> 106
         4 -> 99
         5 -> 119
         else -> 29
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
   }
   return String(chars).intern()
}

// Splits the packed string into length-prefixed chunks and decodes each into the reference's name and signature.
private fun decodeLookupNames(): Array<String> {
   // Two slots: index 0 is used as the reference's name and index 1 as its signature.
   val names = arrayOfNulls<String>(2)
   var count = 0
   val encoded = ""
   val length = "".length
   var chunkLength = 6
   // Starting at -1 means the first increment lands on 0, and each later increment steps past a
   // length char.
   var offset = -1
   while (true) {
      offset++
      names[count++] = xorDecode(37, toCharArrayPadded(encoded.substring(offset, offset + chunkLength)))
      offset += chunkLength
      if (offset >= length) {
         break
      }
      chunkLength = encoded[offset].code
   }
   @Suppress("UNCHECKED_CAST")
   return names as Array<String>
}

/**
 * Initialized together with the file's other top-level values, in source order.
 */
private val lookupNames: Array<String> = decodeLookupNames()

/**
 * Follows the same pattern as ToolSettingsFactory, but takes its name and signature from strings
 * at index 1 and index 0.
 */
internal object ToolSettingsStateFactory : FunctionReferenceImpl(0, FusFieldDescriptions.ToolSettings::class.java,
    strings[1], strings[0], 0
), Function0<FusFieldDescriptions.ToolSettings> {
    override fun invoke(): FusFieldDescriptions.ToolSettings {
        return FusFieldDescriptions.ToolSettings()
    }
}

/**
 * The anonymous object holds the array and a write cursor. push stores a value at the cursor,
 * advances it, and returns the previous position.
 */
private val strings = object {
    fun push(string: String): Int = stringId.also {
        strings[it] = string
        stringId++
    }

    val stringCount = 2
    var stringId = 0
    val strings: Array<String?> = arrayOfNulls<String>(stringCount)
}.run {
    // the encoded text holds the pieces one after another, each followed by the length of the next
    val encoded = ""
    val length = encoded.length
    var chunk = 9
    var offset = -1
    // Each pass decodes one chunk and then either stops at the end of the text or reads the next
    // length from the char after the chunk.
    while (true) {
        offset++
        push(decodeString(64, decodeChars(encoded.substring(offset, offset + chunk))))
        offset += chunk
        if (offset >= length) break
        chunk = encoded[offset].toInt()
    }
    // Resets the cursor; run then returns only the array.
    stringId = 0
    strings // returns strings array from object expression
}

// XORs every char with the given key and a key that rotates over seven values
private fun decodeString(prime: Int, buffer: CharArray) =
    buffer.let {
        // XOR is commutative, so combining prime, the char and the position mask in any order
        // gives the same result.
        var n = buffer.size
        var o = prime
        var i = 0
        while (n > i) {
            buffer[i] = (o xor buffer[i].toInt() xor (i % 7).let {
                when (it) {
                    0 -> 32
                    1 -> 118
                    2 -> 126
                    3 -> 117
                    4 -> 37
                    5 -> 60
                    else -> 14
                }
            }).toChar()
            i++
        }
        buffer
    }.let(::String).intern()

/**
 * Applies the same single-char rule with its own mask, to a new copy of the input.
 */
private fun decodeChars(input: String) = input.toCharArray().also {
    if (it.size < 2) it[0] = ((it[0].toInt() xor 14).toChar())
}
