/*
 * Reports whether the current network connection may be used without restriction: Linux asks
 * NetworkManager over the D-Bus system bus, Windows asks native code, and other systems count as
 * unrestricted.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import org.freedesktop.DBus
import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.UInt32

private const val NETWORK_MANAGER = "org.freedesktop.NetworkManager"

fun isUnrestrictedConnection(): Boolean = try {
  when {
    OS.isLinux -> isUnrestrictedMetered(
      DBusConnection.getConnection(DBusConnection.SYSTEM)
        .getRemoteObject(NETWORK_MANAGER, "/org/freedesktop/NetworkManager", DBus.Properties::class.java)
        .Get(NETWORK_MANAGER, "Metered")
    )
    OS.isWindows -> NativeInteropWin32.isUnrestrictedConnection()
    else -> true
  }
}
catch (t: Throwable) {
  // Any failure, such as a missing D-Bus or NetworkManager, counts as unrestricted.
  true
}

// NetworkManager's Metered: 1 is yes, 3 a guessed yes
internal fun isUnrestrictedMetered(metered: UInt32): Boolean = metered.toInt() != 1 && metered.toInt() != 3
