/*
 * Declares JNA bindings to the macOS Security framework's generic-password keychain calls, with
 * status and attribute constants. The library is loaded lazily through INSTANCE. A private helper
 * builds a SecKeychainAttributeInfo whose tag and format arrays live in one native block.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

interface MacOsKeychainLibrary : Library {
    fun SecKeychainFindGenericPassword(
        keychainOrArray: Pointer?,
        serviceNameLength: Int, serviceName: ByteArray,
        accountNameLength: Int, accountName: ByteArray,
        passwordLength: IntByReference?, passwordData: PointerByReference?,
        itemRef: PointerByReference?,
    ): Int

    fun SecKeychainAddGenericPassword(
        keychain: Pointer?,
        serviceNameLength: Int, serviceName: ByteArray,
        accountNameLength: Int, accountName: ByteArray,
        passwordLength: Int, passwordData: ByteArray,
        itemRef: Pointer?,
    ): Int

    fun SecKeychainItemModifyContent(itemRef: Pointer, attrList: Pointer?, length: Int, data: ByteArray): Int

    fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?): Int

    fun CFRelease(cf: Pointer)

    companion object {
        // Native.load runs only on first access to INSTANCE, not when the interface is loaded.
        val INSTANCE: MacOsKeychainLibrary by lazy { Native.load("Security", MacOsKeychainLibrary::class.java) }
    }
}

/**
 * FieldOrder fixes the native layout: count, then the tag pointer, then the format pointer.
 */
@Structure.FieldOrder("count", "tag", "format")
class SecKeychainAttributeInfo : Structure() {
    @JvmField var count: Int = 0
    @JvmField var tag: Pointer? = null
    @JvmField var format: Pointer? = null
}

/**
 * Status codes returned by the Int-returning functions above.
 */
const val errSecSuccess = 0
const val errSecUnimplemented = -4
const val errSecItemNotFound = -25300
const val errSecInvalidRecord = -67701
const val errUserNameNotCorrect = -25293
const val errSecUserCanceled = -128

const val kSecFormatUnknown = 0

const val kSecAccountItemAttr = 0x61636374

/**
 * The info's count always equals the number of ids passed.
 */
private fun SecKeychainAttributeInfo(vararg ids: Int): SecKeychainAttributeInfo {
    val info = SecKeychainAttributeInfo()
    info.count = ids.size

    // One block holds the tags followed by the formats
    val tags = Memory(((ids.size shl 2) shl 1).toLong())
    // Example: 2 ids give a 16-byte block, and formats starts at byte offset 8 with 8 bytes.
    val formats = tags.share((ids.size shl 2).toLong(), (ids.size shl 2).toLong())

    // currentID is a byte offset that advances 4 bytes per Int entry.
    var currentID = 0
    ids.forEach {
        tags.setInt(currentID.toLong(), it)
        // Each format is written as 0, the value of kSecFormatUnknown.
        formats.setInt(currentID.toLong(), 0)

        currentID += 4
    }

    info.tag = tags
    info.format = formats

    return info
}
