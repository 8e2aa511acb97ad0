/*
 * Raises ResultException failures: wrapError turns any throwable from an action into one whose
 * message carries a prefix, and the errorResult overloads build and throw it, attaching the
 * causes. Fixed message parts come from the file's string table.
 */
@file:JvmName("ErrorsHelperKt")

package com.jetbrains.toolbox

// Encoded string table of this file, decoded once on class initialization.
private val strings: Array<String> = decodeStrings()

private fun decodeStrings(): Array<String> {
  val result = arrayOfNulls<String>(10)
  val count = decodeBlock(result, 0, "", 7, 40)
  decodeBlock(result, count, "", 10, 15)
  @Suppress("UNCHECKED_CAST")
  return result as Array<String>
}

// Decodes length-prefixed chunks of one encoded block into the table, returns the next free slot.
private fun decodeBlock(target: Array<String?>, start: Int, encoded: String, firstLength: Int, seed: Int): Int {
  var count = start
  val length = encoded.length
  var chunkLength = firstLength
  var index = -1
  while (true) {
    index++
    target[count++] = unmaskChars(seed, prepareChars(encoded.substring(index, index + chunkLength)))
    index += chunkLength
    if (index >= length) {
      return count
    }
    chunkLength = encoded[index].code
  }
}

private fun prepareChars(text: String): CharArray {
  val chars = text.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x6d).toChar()
  }
  return chars
}

private fun unmaskChars(seed: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val key = when (index % 7) {
      0 -> 98
      1 -> 91
      2 -> 115
      3 -> 35
      4 -> 59
      5 -> 5
      else -> 109
    }
    chars[index] = (chars[index].code xor (seed xor key)).toChar()
  }
  return String(chars).intern()
}

/**
 * Runs the action, replacing any thrown exception
 * with 'errorResult' whose message starts with the given prefix.
 */
fun<T> wrapError(errorMessagePrefix: String, action: () -> T): T {
  // Catches every Throwable, errors included; a null message is appended as the text null, so the
  // message becomes prefix, separator and null.
  try {
    return action()
  } catch (ex: Throwable) {
    errorResult(errorMessagePrefix + strings[6] + ex.message, ex)
  }
}

/**
 * Passes the cause to the ResultException constructor instead of calling addSuppressed as the list
 * overload does.
 */
fun errorResult(message: String, suppressed: Throwable): Nothing {
  throw ResultException(message, suppressed)
}

fun errorResult(message: String, suppressed: List<Throwable> = emptyList()): Nothing {
  val exception = ResultException(message)
  // Each listed throwable becomes a suppressed exception; with the default empty list only the
  // message is thrown.
  for (ex in suppressed) {
    exception.addSuppressed(ex)
  }
  throw exception
}

@Deprecated("Please update the user code to avoid this function call",
            level = DeprecationLevel.WARNING)
fun errorResult(suppressed: List<Throwable>): Nothing {
  if (suppressed.isEmpty()) {
    // errorResult returns Nothing, so an empty list never reaches the size checks below.
    errorResult(strings[4])
  }

  if (suppressed.size == 1) {
    val ex = suppressed.first()
    // For a NullPointerException without a message this yields the table prefix followed by
    // java.lang.NullPointerException.
    val message = ex.message ?: (strings[2] + ex::class.java.name)
    errorResult(message, ex)
  }

  val messages = mutableListOf<String>()
  for (ex in suppressed) {
    // Throwables without a message add no text but are still attached as suppressed in the final
    // call.
    ex.message?.let {
      messages.add(it)
    }
  }

  errorResult(messages.joinToString(strings[7]), suppressed)
}
