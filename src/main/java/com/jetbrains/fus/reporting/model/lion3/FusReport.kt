/*
 * Describes a report with a product, device, recorder, internal flag and records. Construction
 * checks the product against a regex and rejects an empty record list. The default recorder, error
 * text, toString labels and regex source all come from a 17-slot strings array that the companion
 * decodes from two packed sources.
 */
package com.jetbrains.fus.reporting.model.lion3

import com.jetbrains.fus.reporting.model.exceptions.FusReportingEmptyReportValidationException
import com.jetbrains.fus.reporting.model.exceptions.FusReportingValidationException
import java.util.regex.Pattern

data class FusReport(
  val product: String,
  val device: String,
  val recorder: String = strings[12],
  val internal: Boolean = false,
  val records: Iterable<FusRecord>
) {
  init {
    // matches() requires the whole product string to fit the pattern, not just a prefix. The
    // message places the rejected product between slots 8 and 13.
    if (!PRODUCT_PATTERN.matcher(product).matches()) {
      throw FusReportingValidationException("${strings[8]}${product}${strings[13]}")
    }
    // An empty record list gets its own exception type, separate from the product failure above.
    if (records.none()) {
      throw FusReportingEmptyReportValidationException()
    }
  }

  override fun toString(): String {
    return "${strings[2]}${product}${strings[14]}${device}${strings[3]}${recorder}${strings[16]}${internal}${strings[7]}${records}"
  }

  companion object {
    @OptIn(ExperimentalStdlibApi::class)
    private val strings: Array<String> = buildStrings()

    // Two packed sources, each split into segments whose length is given by the char before them
    @OptIn(ExperimentalStdlibApi::class)
    private fun buildStrings(): Array<String> {
      // Each decoded segment takes the next slot, so the two sources together can hold at most 17
      // segments before index runs off the end.
      val result = Array(17) { "" }
      var index = 0
      var encoded = ""
      var length = encoded.length
      var segmentLength = 8
      var key = 77
      var pos = -1
      var secondPass = false
      while (true) {
        pos++
        result[index++] = decode(key, toChars(encoded.substring(pos, pos + segmentLength)))
        pos += segmentLength
        if (pos < length) {
          segmentLength = encoded[pos].code
          continue
        }
        if (secondPass) {
          return result
        }
        encoded = ""
        length = encoded.length
        // The second source opens with a 7-char segment decoded under key 94.
        segmentLength = 7
        key = 94
        pos = -1
        secondPass = true
      }
    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      // One-char segments alone are XORed with 0xe first.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xe).toChar()
      }
      return chars
    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val i_ = i % 7
        // With key 77, position 0 is XORed with 77 xor 12 = 65, and position 7 reuses that value.
        val mask = when (i_) {
          0 -> 12
          1 -> 59
          2 -> 49
          3 -> 113
          4 -> 62
          5 -> 55
          else -> 14
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return chars.concatToString().intern()
    }

    /**
     * Companion initializers run top to bottom, so strings is already built when slot 5 is
     * compiled here. Placing this declaration above strings would find the array not yet set.
     */
    private val PRODUCT_PATTERN: Pattern = Pattern.compile(strings[5])
  }
}
