package compose.components

/**
 * Decodes an encoded string: a one-character string is first masked with [singleCharMask],
 * then every character is XOR-ed with [key] combined with the repeating [pattern].
 */
internal fun String.output(singleCharMask: Int, key: Int, pattern: IntArray): String {
    val chars = toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
    }
    for (index in chars.indices) {
        chars[index] = (chars[index].code xor (key xor pattern[index % pattern.size])).toChar()
    }
    return String(chars).intern()
}

/**
 * Splits [packed] into chunks and decodes each one into [into]. The first chunk is
 * [firstLength] characters long; every following chunk is preceded by a character holding its length.
 */
internal fun unpackStrings(
    packed: String,
    firstLength: Int,
    key: Int,
    singleCharMask: Int,
    pattern: IntArray,
    into: MutableList<String>,
) {
    var length = firstLength
    var index = 0
    while (true) {
        into += packed.substring(index, index + length).output(singleCharMask, key, pattern)
        index += length
        if (index >= packed.length) {
            return
        }
        length = packed[index].code
        index++
    }
}
