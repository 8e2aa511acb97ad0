package com.jetbrains.keychain

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue

// The file backend's reads and writes go through the JSON settings of the model (datamodel.jsonx), whose file
// keeps its strings in an encoded table that is empty here: that class fails when it loads, so the backend
// reads and writes nothing. The rules before that point are tested.
class PlatformKeychainTest {
    private val dir: File = Files.createTempDirectory("platform-keychain").toFile()

    @Test
    fun `without a session bus neither KWallet nor the Secret Service is chosen, but the file in the application's data`() {
        assumeTrue(System.getProperty("os.name").startsWith("Linux") && System.getenv("DBUS_SESSION_BUS_ADDRESS") == null)
        assertFalse(LinuxKWalletKeychainBackend().isAvailable)
        assertFalse(LinuxLibsecretKeychainBackend().isAvailable)

        val backend = selectBackend(dir)

        assertIs<InsecureKeychainBackend>(backend)
        backend.setPassword("service", "account", "secret")
        assertTrue(File(dir, ".securestorage").isFile)
    }
}
