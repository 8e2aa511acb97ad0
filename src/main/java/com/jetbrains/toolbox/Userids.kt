package com.jetbrains.toolbox

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.util.Locale
import java.util.UUID

private val x = intArrayOf(59, 52, 99, 29, 74, 8, 75)

private val strings: Array<String> = run {
    val result = arrayOfNulls<String>(10)
    var count = 0

    // Each segment is a chain of chunks; every chunk after the first is preceded by its length char
    fun readSegment(data: String, firstLength: Int, key: Int) {
        var index = 0
        var length = firstLength
        while (true) {
            result[count++] = decryptString(key, toXorChars(data.substring(index, index + length)))
            index += length
            if (index >= data.length) break
            length = data[index++].code
        }
    }

    readSegment("", 2, 113)
    readSegment("", 50, 29)
    @Suppress("UNCHECKED_CAST")
    result as Array<String>
}

fun userIdOnMachine(): String {
    var uid = LocalStorage.read("", strings[3])
    if (uid == null) {
        uid = UUID.randomUUID().toString()
        LocalStorage.write("", strings[4], uid)
    }
    return uid
}

/*
Returns the stored device ID. When none is stored or the stored one is not valid, a new one is generated and stored.
*/
fun deviceId(): String = LocalStorage.read("", strings[5])
    ?.takeIf { deviceIdIsValid(it) }
    ?: generateDeviceId()

private fun deviceIdIsValid(deviceId: String): Boolean {
    val deviceRegex = Regex(strings[7])
    return (deviceId matches deviceRegex)
}

private fun generateDeviceId(): String {
    // Generate the date part
    val todayDate = LocalDate.now()
    val dateFormatter = DateTimeFormatter.ofPattern(strings[6], Locale.US)
        .withDecimalStyle(DecimalStyle.STANDARD)
    val datePart = dateFormatter.format(todayDate)
    val dateRegex = Regex(strings[9])
    val safeDatePart = if (datePart matches dateRegex) datePart else strings[2]

    // Generate the os number part
    var osNumber = 0
    if (OS.isWindows)
        osNumber = 1
    else if (OS.isMac)
        osNumber = 2
    else if (OS.isLinux)
        osNumber = 3

    // Generate the random number part
    val deviceId = "$safeDatePart$osNumber${UUID.randomUUID()}"

    // Persist the device id
    LocalStorage.write("", strings[1], deviceId)
    return deviceId
}

private fun toXorChars(_str: String) =
    _str.toCharArray().apply {
        if (size < 2) set(0, this[0].code.xor(0x4b).toChar())
    }

private fun decryptString(key: Int, str: CharArray) = str.run {
    indices.forEach { i ->
        set(i, get(i).code.xor(key xor x[i % 7]).toChar())
    }
    String(this).intern()
}
