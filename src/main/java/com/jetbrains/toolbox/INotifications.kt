/*
 * Proxy interface for the freedesktop Notifications service over D-Bus. Notify shows one
 * notification and returns its id, which can be passed back as replacesId to replace it.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.DBusInterface
import org.freedesktop.dbus.DBusInterfaceName
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant

@DBusInterfaceName("org.freedesktop.Notifications")
@Suppress("FunctionName")
interface INotifications : DBusInterface {
  fun Notify(
    appName: String,
    replacesId: UInt32,
    appIcon: String,
    summary: String,
    body: String,
    actions: List<String>,
    hints: @JvmSuppressWildcards Map<String, Variant<*>>,
    expireTimeout: Int,
  ): UInt32
}
