/*
 * Builds the application's identity and version constants once, when the Build object is first
 * used. The init block decodes a 20-entry string table and takes names and property keys from
 * fixed indices. It then loads a properties resource named by one of those entries and fills
 * version, build date and build year from it, using decoded defaults when a key is absent. The
 * combined strings are built last because they concatenate decoded fragments with those loaded
 * values.
 */
package com.jetbrains.toolbox

import java.util.Properties

object Build {

    @JvmField
    val ApplicationName : String
    @JvmField
    val ApplicationFullName : String
    val ApplicationFullNameVersion : String
    val ApplicationFullNameVersionBuildDate : String
    @JvmField
    val ApplicationCode : String
    @JvmField
    val ApplicationDescription : String

    @JvmField
    val CompanyName : String
    @JvmField
    val CompanyBusinessName : String

    val UserAgent : String

    val isSNAPSHOT : Boolean
    val version : String
    val buildDate : String
    val buildYear : String


    init {
        val strings = decodeStrings()

        ApplicationName = strings[0]
        CompanyBusinessName = strings[19]
        ApplicationCode = strings[3]
        ApplicationFullName = strings[8]
        CompanyName = strings[10]
        ApplicationDescription = strings[13]
        val applicationVersionResourcePath = strings[4]
        val snapshotProperty = strings[18]
        val versionProperty = strings[11]
        val defaultVersion = strings[7]
        val buildDateProperty = strings[14]
        val defaultBuildDate = strings[12]
        val buildYearProperty = strings[9]
        val defaultBuildYear = strings[16]
        val userAgentSystemProperty = strings[5]

        // use closes the resource stream once loading finishes, and the loaded Properties object
        // is the block's result.
        val properties = javaClass.getResourceAsStream(applicationVersionResourcePath)
        .use { stream ->
            val properties = Properties()
            properties.load(stream)
            properties
        }

        // parseBoolean gives true only for the text true in any letter case, so a missing key
        // makes isSNAPSHOT false.
        isSNAPSHOT = java.lang.Boolean.parseBoolean(properties.getProperty(snapshotProperty))
        // The decoded defaults apply only when a key is absent; a key that is present with an
        // empty value keeps that empty value.
        version = properties.getProperty(versionProperty) ?: defaultVersion
        buildDate = properties.getProperty(buildDateProperty) ?: defaultBuildDate
        buildYear = properties.getProperty(buildYearProperty) ?: defaultBuildYear

        // These lines must come after version and buildDate are assigned, because init runs its
        // statements in order.
        ApplicationFullNameVersion = strings[2] + version
        ApplicationFullNameVersionBuildDate = strings[15] + version + strings[1] + buildDate
        // If the system property is unset, Kotlin string concatenation appends the text null.
        UserAgent = strings[17] + version + strings[6] + System.getProperty(userAgentSystemProperty)
    }

    /**
     * Decodes the string table. Each encoded part holds length-prefixed entries; the length of
     * the first entry is given with the part, and each part has its own key.
     */
    private fun decodeStrings() : Array<String> {
        val decoded_strings = Array(20) { "" }
        // count carries across both parts, so the second part's entries land after the first
        // part's, and together they must fit in 20 slots.
        var count = 0
        val parts = arrayOf(
            Triple("", 7, 75),
            Triple("", 10, 123)
        )
        // Each part is read from index 0 using its given first length. After each entry, the char
        // at the next position holds the following entry's length as its code. With a first length
        // of 7, entry one spans 0..6, the length char sits at 7, and the next entry starts at 8.
        for ((dataString, firstLength, xorKey) in parts) {
            var length = firstLength
            var index = -1
            while (true) {
                index++
                decoded_strings[count++] = decodeString(xorKey, dataString.substring(index, index + length))
                index += length
                if (index >= dataString.length) {
                    break
                }
                //next length
                length = dataString[index].code
            }
        }
        return decoded_strings
    }

    /**
     * Each char is XORed with the part key combined with a salt chosen by position mod 7, so
     * positions 0, 7 and 14 share a salt.
     */
    private fun decodeString(xorKey: Int, encoded: String) : String {
        val chars_xored = encoded.toCharArray()
        // An entry with a single char gets an extra XOR with 0x7b before the loop runs.
        if (chars_xored.size < 2) {
            chars_xored[0] = (chars_xored[0].code xor 0x7b).toChar()
        }
        for (i in 0..<chars_xored.count()) {
            val char = chars_xored[i]
            val salt = when(i % 7){
                0 -> 0x72
                1 -> 0x5f
                2 -> 0x9
                3 -> 0xe
                4 -> 0x71
                5 -> 0x73
                else -> 0x7b
            }
            chars_xored[i] =
                    (char.code xor(xorKey xor salt)).toChar()
        }
        // intern returns the JVM's canonical instance for equal text.
        return String(chars_xored).intern()
    }

}
