/*
 * D-Bus proxy for the KDE wallet service. open returns an integer handle, which the entry, read
 * and write calls take together with a folder, a key and an app id.
 */
package com.jetbrains.keychain

import org.freedesktop.dbus.DBusInterface
import org.freedesktop.dbus.DBusInterfaceName

@DBusInterfaceName("org.kde.KWallet")
interface KWallet : DBusInterface {
  fun networkWallet(): String

  fun open(wallet: String, wId: Long, appid: String): Int

  fun hasEntry(handle: Int, folder: String, key: String, appid: String): Boolean

  fun readPassword(handle: Int, folder: String, key: String, appid: String): String

  fun writePassword(handle: Int, folder: String, key: String, value: String, appid: String): Int
}
