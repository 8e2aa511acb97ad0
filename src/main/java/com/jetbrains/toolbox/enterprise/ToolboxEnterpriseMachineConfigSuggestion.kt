/*
 * Holds a machine config with its raw bytes and renders it as text behind a prefix built when the
 * class loads. The companion splits a packed text into length-prefixed chunks, XOR-transforms each
 * one, and stores the results in a table that toString reads.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig

class ToolboxEnterpriseMachineConfigSuggestion(
  val config: TbeMachineConfig,
  val rawBytes: ByteArray = byteArrayOf()
) {

  override fun toString(): String {
    return strings[1] + config + ""
  }

  private companion object {
    private val strings: Array<String?>

    init {
      // Packed string table: each chunk after the first is preceded by its length.
      val table = arrayOfNulls<String>(3)
      var count = 0
      val packed = ""
      val length = packed.length
      // The first chunk is six chars long; each later length is the code of the char just before
      // that chunk.
      var chunkLength = 6
      var offset = -1
      while (true) {
        offset++
        table[count++] = decode(121, unmask(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) {
          break
        }
        chunkLength = packed[offset].code
      }
      strings = table
    }

    private fun unmask(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        // A chunk of one char gets an extra XOR on that char.
        chars[0] = (chars[0].code xor 0x7c).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask repeats every seven chars and is XORed with the key before it is applied.
        val mask = when (index % 7) {
          0 -> 119
          1 -> 80
          2 -> 14
          3 -> 60
          4 -> 123
          5 -> 111
          else -> 124
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
