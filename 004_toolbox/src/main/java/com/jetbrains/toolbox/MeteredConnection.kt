package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import org.freedesktop.DBus
import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.UInt32

private const val NETWORK_MANAGER = "org.freedesktop.NetworkManager"

/**
 * Whether the connection in use costs nothing per use, as the OS tells: NetworkManager's Metered property on Linux,
 * the connection cost on Windows. Where the OS gives no answer, the connection counts as unrestricted.
 */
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
  true
}

/** NetworkManager's Metered value: YES (1) and GUESS_YES (3) mark a metered connection, UNKNOWN and NO unrestricted. */
internal fun isUnrestrictedMetered(metered: UInt32): Boolean = metered.toInt() != 1 && metered.toInt() != 3
