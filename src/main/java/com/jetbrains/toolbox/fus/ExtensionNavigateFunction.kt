/*
 * Supplies Extension instances through a zero-argument Kotlin function reference whose constructor
 * name and signature are unpacked from a chunked, XOR-masked string when the file's top-level code
 * initializes.
 */
package com.jetbrains.toolbox.fus

import kotlin.jvm.internal.FunctionReferenceImpl

// Name and signature of the referenced constructor, unpacked from the encoded string
private val nameAndSignature: Array<String> = run {
    val ss = arrayOfNulls<String>(2)
    var i = 0
    val s=""
    val length="".length
    // Length of the first chunk; each later chunk is preceded by a char whose code is its length.
    var c='\u0006'
    var i1=-1
    while(true) {
      i1++
      val s1=decodeString(33, toXoredChars(s.substring(i1, i1 + c.code)))
      ss[i++]=s1
      i1 += c.code
      if(i1>=length) break
      c=s[i1]
    }
    Array(ss.size) {ss[it]!!}
  }

internal object ExtensionNavigateFunction : FunctionReferenceImpl(0, FusFieldDescriptions.Extension::class.java, nameAndSignature[0], nameAndSignature[1], 0), () -> FusFieldDescriptions.Extension {
  override fun invoke(): FusFieldDescriptions.Extension = FusFieldDescriptions.Extension()
}

private fun toXoredChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) cs[0] = (cs[0].code xor 0x58).toChar()
    return cs
  }

private fun decodeString(i: Int, cs: CharArray): String {
    val length = cs.size
    for (i2 in 0 until length) {
      val c = cs[i2]
      // Mask is i xor a seven-entry key chosen by position, e.g. position 0 gives 33 xor 20 = 53,
      // and the key repeats at position 7.
      cs[i2] = (c.code xor (i xor when (i2 % 7) {
          0 -> 20
          1 -> 102
          2 -> 20
          3 -> 55
          4 -> 25
          5 -> 19
          else -> 88
        })).toChar()
    }
    return String(cs).intern()
  }
