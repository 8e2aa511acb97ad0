package com.jetbrains.toolbox

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.freedesktop.dbus.UInt32

class PlatformMeteredConnectionTest {
    @Test
    fun `NetworkManager's metered answers restrict the connection, unknown and not metered leave it unrestricted`() {
        assertFalse(isUnrestrictedMetered(UInt32(1)))
        assertFalse(isUnrestrictedMetered(UInt32(3)))
        assertTrue(isUnrestrictedMetered(UInt32(0)))
        assertTrue(isUnrestrictedMetered(UInt32(2)))
        assertTrue(isUnrestrictedMetered(UInt32(4)))
    }
}
