package com.jetbrains.toolbox.interop

import com.sun.jna.Memory

const val errSecSuccess = 0
const val errSecUnimplemented = -4
const val errSecItemNotFound = -25300
const val errSecInvalidRecord = -67701
const val errUserNameNotCorrect = -25293
const val errSecUserCanceled = -128

const val kSecFormatUnknown = 0

const val kSecAccountItemAttr = 0x61636374

private fun SecKeychainAttributeInfo(vararg ids: Int): SecKeychainAttributeInfo {
    val info = SecKeychainAttributeInfo()
    info.count = ids.size

    // One block holds the tags followed by the formats
    val tags = Memory(((ids.size shl 2) shl 1).toLong())
    val formats = tags.share((ids.size shl 2).toLong(), (ids.size shl 2).toLong())

    var currentID = 0
    ids.forEach {
        tags.setInt(currentID.toLong(), it)
        formats.setInt(currentID.toLong(), 0)

        currentID += 4
    }

    info.tag = tags
    info.format = formats

    return info
}
