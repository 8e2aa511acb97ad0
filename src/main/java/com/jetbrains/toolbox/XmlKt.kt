/*
 * Serializes DOM documents to a file or to a String through one shared Transformer. The
 * transformer is created lazily, on the first call to either function. Its output properties are
 * set once, from a table of names and values that is unpacked and XOR-decoded inside the lazy
 * initializer, so both functions format their output the same way.
 */
@file:JvmName("XmlKt")

package com.jetbrains.toolbox

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import kotlin.text.Charsets
import org.w3c.dom.Document

/**
 * Shared transformer used to serialize documents.
 */
private val xmlTransformer:  Transformer by lazy {

    fun prepareChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4e).toChar()
        }
        return chars
    }

    fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val keyPart = when (index % 7) {
                0 -> 31
                1 -> 127
                2 -> 22
                3 -> 91
                4 -> 20
                5 -> 116
                6 -> 78
                else -> 0
            }

            // With key 11, index 0 gives 11 xor 31 = 20, and with key 68 it gives 91. The pattern
            // repeats every 7 chars.
            val mask = key xor keyPart
            chars[index] = (chars[index].code xor mask).toChar()
        }

        return String(chars).intern()
    }

    val strings = kotlin.run {
        val strings = Array(11) { "" }
        var index = 0

        // The first entry's length is given; every later entry is preceded by a char holding its length
        fun unpack(packed: String, firstLength: Int, key: Int) {
            var length = firstLength
            var start = 0
            while (true) {
                // index carries over between the two unpack calls, so the entries from the
                // 41-length call follow the entries from the 6-length call.
                strings[index++] = decodeString(key, prepareChars(packed.substring(start, start + length)))
                start += length
                if (start >= packed.length) break
                length = packed[start].code
                start++
            }
        }

        unpack("", 6, 11)
        unpack("", 41, 68)
        strings
    }

    TransformerFactory.newInstance().newTransformer().apply {
        // Each call pairs a property-name slot with a value slot. The slots are not used in order,
        // so the table layout and these indices must change together.
        setOutputProperty(strings[0], strings[1])
        setOutputProperty(strings[8], strings[3])
        setOutputProperty(strings[10], strings[4])
        setOutputProperty(strings[6], strings[5])
        setOutputProperty(strings[7], strings[2])
        setOutputProperty(strings[9], "")
    }
}

/**
 * Writes the XML document to a file
 */
fun Document.writeToFile(file: File) =
    FileOutputStream(file).use { xmlTransformer.transform(DOMSource(this), StreamResult(it)) }

/**
 * Transforms into an in-memory buffer, then reads the bytes back as UTF-8 text.
 */
fun Document.writeToString(): String {
    val outputStream = ByteArrayOutputStream()
    xmlTransformer.transform(DOMSource(this), StreamResult(outputStream))
    return outputStream.toString(Charsets.UTF_8)
}
