/*
 * Checks how the keychain backend is chosen on Linux when no D-Bus session bus is set.
 */
package com.jetbrains.keychain

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertIs
import org.junit.jupiter.api.Assumptions.assumeTrue

class PlatformKeychainTest {
    private val dir: File = Files.createTempDirectory("platform-keychain").toFile()

    @Test
    fun `without a session bus neither KWallet nor the Secret Service is chosen, but the file backend`() {
        // Without these conditions the test is skipped, not failed.
        assumeTrue(System.getProperty("os.name").startsWith("Linux") && System.getenv("DBUS_SESSION_BUS_ADDRESS") == null)
        assertFalse(LinuxKWalletKeychainBackend().isAvailable)
        assertFalse(LinuxLibsecretKeychainBackend().isAvailable)

        // With neither desktop store available, selection falls back to the file backend kept in
        // dir.
        assertIs<InsecureKeychainBackend>(selectBackend(dir))
    }
}
