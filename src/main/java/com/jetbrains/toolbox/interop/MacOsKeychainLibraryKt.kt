/*
 * Declares macOS Security status codes and builds a SecKeychainAttributeInfo whose tag and format
 * arrays live in one native block, with every tag paired with kSecFormatUnknown.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Memory

const val errSecSuccess = 0
const val errSecUnimplemented = -4
const val errSecItemNotFound = -25300
const val errSecInvalidRecord = -67701
const val errUserNameNotCorrect = -25293
const val errSecUserCanceled = -128

private fun SecKeychainAttributeInfo(vararg tags: Int) : SecKeychainAttributeInfo {
    return SecKeychainAttributeInfo().also { secAttrInfo ->
        val count = tags.size
        val bytesCount = (count shl 2)
        // Each tag is a 4-byte int, so bytesCount is count times 4, and the allocation is twice
        // that: tags fill the first half and format views the second half; for example, 3 tags use
        // 24 bytes, with formats starting at offset 12.
        Memory((bytesCount shl 1).toLong()).also { bytes ->
            bytes.share(bytesCount.toLong(), bytesCount.toLong()).also  { format ->
                secAttrInfo.count = count
                secAttrInfo.tag = bytes
                secAttrInfo.format = format

                var offset = 0
                tags.forEach {
                    bytes.setInt(offset.toLong(), it)
                    format.setInt(offset.toLong(), kSecFormatUnknown)
                    offset += 4
                }
            }
        }
    }
}

const val kSecFormatUnknown = 0
const val kSecAccountItemAttr = 0x61636374
