/*
 * Reads and writes generic passwords in the macOS keychain through JNA, keyed by the service and
 * account bytes. A read copies the returned bytes and then frees them. A write first looks for an
 * existing item and changes its content, adding a new item only when the lookup does not succeed.
 */
package com.jetbrains.keychain

import com.jetbrains.toolbox.interop.MacOsKeychainLibrary
import com.jetbrains.toolbox.interop.errSecItemNotFound
import com.jetbrains.toolbox.interop.errSecSuccess
import com.sun.jna.Platform
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

class MacosKeychainBackend : KeychainBackend {
  private val library get() = MacOsKeychainLibrary.INSTANCE

  override val name: String = "macos-keychain"

  override val isAvailable: Boolean
    get() = Platform.isMac()

  override fun getPassword(service: String, account: String): String? {
    val serviceName = service.toByteArray()
    val accountName = account.toByteArray()
    val length = IntByReference()
    val data = PointerByReference()
    val status = library.SecKeychainFindGenericPassword(
      null, serviceName.size, serviceName, accountName.size, accountName, length, data, null
    )
    // A missing item yields null; any other non-success status throws through check.
    if (status == errSecItemNotFound) return null
    check(status == errSecSuccess) { "Cannot read the keychain item for $account in $service: $status" }
    try {
      // Exactly length bytes are read from the returned buffer. Both this decode and toByteArray
      // in setPassword use the default charset.
      return String(data.value.getByteArray(0, length.value))
    }
    finally {
      library.SecKeychainItemFreeContent(null, data.value)
    }
  }

  override fun setPassword(service: String, account: String, password: String) {
    val serviceName = service.toByteArray()
    val accountName = account.toByteArray()
    val passwordData = password.toByteArray()
    val item = PointerByReference()
    val found = library.SecKeychainFindGenericPassword(
      null, serviceName.size, serviceName, accountName.size, accountName, null, null, item
    )
    // The item reference from the lookup is released with CFRelease after its content is modified.
    // Any lookup status other than success, not only not-found, falls through to the add path.
    val status = if (found == errSecSuccess) {
      try {
        library.SecKeychainItemModifyContent(item.value, null, passwordData.size, passwordData)
      }
      finally {
        library.CFRelease(item.value)
      }
    }
    else {
      library.SecKeychainAddGenericPassword(
        null, serviceName.size, serviceName, accountName.size, accountName, passwordData.size, passwordData, null
      )
    }
    check(status == errSecSuccess) { "Cannot write the keychain item for $account in $service: $status" }
  }
}
