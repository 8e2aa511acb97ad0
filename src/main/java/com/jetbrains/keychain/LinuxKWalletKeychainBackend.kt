/*
 * Reads and writes keychain entries in KDE Wallet over the D-Bus session bus, trying the kwalletd
 * service first and kwalletd5 second. Every use of kWallet resolves the remote object afresh. So
 * both the availability check and each call depend on the daemon answering at that moment.
 */
package com.jetbrains.keychain

import org.freedesktop.dbus.DBusConnection
import org.slf4j.LoggerFactory

class LinuxKWalletKeychainBackend : KeychainBackend {
  companion object {
    const val KWALLET_INTERFACE = "org.kde.kwalletd"
    const val KWALLET_PATH = "/modules/kwalletd"
    const val KWALLET5_INTERFACE = "org.kde.kwalletd5"
    const val KWALLET5_PATH = "/modules/kwalletd5"
  }

  private val logger = LoggerFactory.getLogger(LinuxKWalletKeychainBackend::class.java)

  // Connects anew on every access, falling back to the kwalletd5 service
  private val kWallet: KWallet
    get() = try {
      getDBusWallet(KWALLET_INTERFACE, KWALLET_PATH)
    }
    catch (t: Throwable) {
      getDBusWallet(KWALLET5_INTERFACE, KWALLET5_PATH)
    }

  override val isAvailable: Boolean
    get() = try {
      // Just reading the property performs the connection and the probe; any failure means the
      // backend is unavailable.
      kWallet
      true
    }
    catch (t: Throwable) {
      logger.warn("Could not get KWallet", t)
      false
    }

  override val name: String = "linux-kwallet"

  override fun getPassword(service: String, account: String): String? {
    // Entries live in the network wallet, and the service name is used both as the folder and as
    // the application name.
    val handle = kWallet.open(kWallet.networkWallet(), 0, service)
    if (kWallet.hasEntry(handle, service, account, service)) {
      return kWallet.readPassword(handle, service, account, service)
    }
    return null
  }

  override fun setPassword(service: String, account: String, password: String) {
    val handle = kWallet.open(kWallet.networkWallet(), 0, service)
    kWallet.writePassword(handle, service, account, password, service)
  }

  private fun getDBusWallet(iface: String, path: String): KWallet {
    val kWallet = DBusConnection.getConnection(DBusConnection.SESSION).getRemoteObject(iface, path, KWallet::class.java)
    kWallet.networkWallet() // fails early if the remote service does not respond
    logger.info("Using $iface")
    return kWallet
  }
}
