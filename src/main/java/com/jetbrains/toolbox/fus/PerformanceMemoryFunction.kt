/*
 * Wraps the MemoryPerformance constructor in a function reference object; the object reads the
 * decoded signature and name while its superclass constructor runs, which triggers the file's
 * top-level initializer first.
 */
package com.jetbrains.toolbox.fus

import kotlin.jvm.internal.FunctionReferenceImpl

// Signature and name of the referenced constructor, unpacked from the encoded string
private val nameAndSignature: Array<String> = run {
    val ss = arrayOfNulls<String>(2)
    var i = 0
    val s = ""
    val length="".length
    var c='\t'
    var i1 = -1
    while(true) {
      i1++
      val s1=decodeString(1, toXoredChars(s.substring(i1, i1 + c.code)))
      ss[i++]=s1
      // Moves the cursor past the chunk just read, onto the char that gives the next chunk's
      // length.
      i1 += c.code
      if(i1>=length) break
      c=s[i1]
    }
    Array(ss.size) {ss[it]!!}
  }

internal object PerformanceMemoryFunction : FunctionReferenceImpl(0, FusFieldDescriptions.MemoryPerformance::class.java, nameAndSignature[1], nameAndSignature[0], 0), () -> FusFieldDescriptions.MemoryPerformance {
  override fun invoke(): FusFieldDescriptions.MemoryPerformance = FusFieldDescriptions.MemoryPerformance()
}

private fun toXoredChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) cs[0] = (cs[0].code xor 9).toChar()
    return cs
  }

private fun decodeString(i: Int, cs: CharArray): String {
    val length = cs.size
    for (i2 in 0 until length) {
      val c = cs[i2]
      // With i = 1 the mask at position 0 is 1 xor 126 = 127, and at position 6 it is 1 xor 9 = 8.
      cs[i2] = (c.code xor (i xor when (i2 % 7) {
          0 -> 126
          1 -> 16
          2 -> 96
          3 -> 4
          4 -> 63
          5 -> 21
          else -> 9
        })).toChar()
    }
    return String(cs).intern()
  }
