/*
 * Creates a Function0 reference that builds a new FusFieldDescriptions.UITabAction each time it is
 * invoked. The reference's name and signature are taken from two strings that decodeNames unpacks
 * at initialisation: it slices chunks, then prepare and decode XOR each chunk with key 61 and a
 * seven-entry mask table.
 */
package com.jetbrains.toolbox.fus

import kotlin.jvm.internal.FunctionReferenceImpl

private val names: Array<String?> = decodeNames()

/**
 * The second decoded chunk is the reference name here and the first is its signature.
 */
private object ProjectsTabFunction :
  FunctionReferenceImpl(0, FusFieldDescriptions.UITabAction::class.java, names[1], names[0], 0),
  Function0<FusFieldDescriptions.UITabAction> {
  override fun invoke(): FusFieldDescriptions.UITabAction =
    com.jetbrains.toolbox.fus.FusFieldDescriptions.UITabAction()
}

// Splits the packed text into length-prefixed chunks and decodes each one.
private fun decodeNames(): Array<String?> {
  val result = arrayOfNulls<String>(2)
  var index = 0
  val packed = ""
  val length = packed.length
  var chunkLength = 9
  var position = -1
  while (true) {
    position++
    result[index++] = decode(61, prepare(packed.substring(position, position + chunkLength)))
    position += chunkLength
    if (position >= length) {
      break
    }
    chunkLength = packed[position].code
  }
  return result
}

private fun prepare(value: String): CharArray {
  val chars = value.toCharArray()
  // A chunk of one character is XORed once more with 0x27, which is the index-6 mask value below.
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x27).toChar()
  }
  return chars
}

private fun decode(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val mask = when (i % 7) {
      0 -> 100
      1 -> 65
      2 -> 26
      3 -> 30
      4 -> 85
      5 -> 112
      else -> 39
    }
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  // intern returns the pooled instance, so equal results share one String object.
  return String(chars).intern()
}
