/*
 * Defines the keychain contract and picks a backend for each operating system. Windows and macOS
 * get their native backend directly. Linux probes KWallet (only when XDG_CURRENT_DESKTOP is
 * exactly KDE) and then libsecret in that order, falling back to an encrypted file under
 * appLocalData.
 */
package com.jetbrains.keychain

import com.sun.jna.Platform
import java.io.File
import org.slf4j.LoggerFactory

interface KeychainBackend {
  val name: String

  val isAvailable: Boolean

  fun getPassword(service: String, account: String): String?

  fun setPassword(service: String, account: String, password: String)
}

fun selectBackend(appLocalData: File): KeychainBackend {
  if (Platform.isWindows()) {
    return WindowsKeychainBackend()
  }
  else if (Platform.isMac()) {
    return MacosKeychainBackend()
  }
  else if (Platform.isLinux()) {
    val secretSettingsFile = File(appLocalData, ".securestorage")
    return if (System.getenv("XDG_CURRENT_DESKTOP") == "KDE") {
      firstAvailable(listOf(LinuxKWalletKeychainBackend(), LinuxLibsecretKeychainBackend()), InsecureKeychainBackend(secretSettingsFile))
    } else {
      firstAvailable(listOf(LinuxLibsecretKeychainBackend()), InsecureKeychainBackend(secretSettingsFile))
    }
  }

  // Any other platform throws IllegalStateException.
  error("Unsupported platform")
}

private fun firstAvailable(backends: List<KeychainBackend>, fallback: KeychainBackend): KeychainBackend {
  for (backend in backends) {
    try {
      // isAvailable is evaluated here in list order; a probe that throws is logged and the next
      // backend is tried.
      if (backend.isAvailable) return backend
    } catch (t: Throwable) {
      LoggerFactory.getLogger(KeychainBackend::class.java).warn("Failed to create credentials storage backend", t)
    }
  }

  LoggerFactory.getLogger(KeychainBackend::class.java).warn("Using fallback credentials storage backend")
  return fallback
}
