/*
 * Exposes the Notification constructor as a zero-argument function reference object, with the
 * reference's name and signature decoded once from a packed string when the file initializes.
 */
package com.jetbrains.toolbox.fus

import kotlin.jvm.internal.FunctionReferenceImpl

// Name and signature of the referenced constructor, unpacked from the encoded string
private val nameAndSignature: Array<String> = run {
    val ss = arrayOfNulls<String>(2)
    var i = 0
    val s = ""
    val length="".length
    var c='\u0006'
    var i1 = -1
    while(true) {
      // Skips the length char before the next chunk; on the first pass it only moves the cursor
      // from -1 to 0.
      i1++
      val s1=decodeString(127, toXoredChars(s.substring(i1, i1 + c.code)))
      ss[i++]=s1
      i1 += c.code
      if(i1>=length) break
      c=s[i1]
    }
    Array(ss.size) {ss[it]!!}
  }

internal object IdeIntegrationNotificationFunction : FunctionReferenceImpl(0, FusFieldDescriptions.Notification::class.java, nameAndSignature[0], nameAndSignature[1], 0), () -> FusFieldDescriptions.Notification {
  override fun invoke(): FusFieldDescriptions.Notification = FusFieldDescriptions.Notification()
}

private fun toXoredChars(s: String): CharArray {
    val cs = s.toCharArray()
    // Only one-char chunks get an extra XOR with 0x7a before decodeString; longer chunks pass
    // through unchanged.
    if (cs.size < 2) cs[0] = (cs[0].code xor 0x7a).toChar()
    return cs
  }

private fun decodeString(i: Int, cs: CharArray): String {
    val length = cs.size
    for (i2 in 0 until length) {
      val c = cs[i2]
      cs[i2] = (c.code xor (i xor when (i2 % 7) {
          0 -> 14
          1 -> 46
          2 -> 28
          3 -> 101
          4 -> 33
          5 -> 93
          else -> 122
        })).toChar()
    }
    // Interning lets equal decoded names share one String.
    return String(cs).intern()
  }
