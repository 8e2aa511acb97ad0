/*
 * Tests StorageManagerImpl against a storage.json in a fresh temporary folder. Changes made
 * through the storage flow are written to the file in the background. They are checked by reading
 * the file again with a manager whose scope is cancelled, which gives the new start without it
 * writing anything itself. The onboarding test checks that the suppression flag and the services
 * step move together.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.InformationalOnboardingSteps
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import org.junit.jupiter.api.io.TempDir

class SettingsStorageTest {
    @TempDir
    lateinit var dir: File

    // a storage written at an earlier start
    private fun storageFile() = File(dir, "storage.json").apply {
        writeText("""{"firstRunDate": "2024-01-01T00:00:00Z", "lastStartedVersion": "2.0"}""")
    }

    // what the next start reads; its scope is cancelled so that it writes nothing itself
    private fun nextStart(file: File) = StorageManagerImpl(file, Job().apply { cancel() }).storage.value

    /**
     * Polls up to 100 times, 50 ms apart (about 5 seconds), and returns the first non-null result;
     * otherwise the test fails.
     */
    private fun <T> eventually(check: () -> T?): T {
        repeat(100) {
            check()?.let { return it }
            Thread.sleep(50)
        }
        fail("the storage file was not written")
    }

    @Test
    fun `storage changes are written and read back at the next start`() {
        val file = storageFile()
        // This manager's scope is not cancelled, so it writes changes, but later, hence the
        // polling below.
        val manager = StorageManagerImpl(file)
        assertEquals("2024-01-01T00:00:00Z", manager.storage.value.firstRunDate)

        manager.storage.update { it.copy(dataloreConnected = true, lastShownWhatsNewVersion = "2.1") }

        // The wait lasts until a new read sees the flag; the version written with it and the
        // untouched first-run date must come back too.
        val reloaded = eventually { nextStart(file).takeIf { it.dataloreConnected } }
        assertEquals("2.1", reloaded.lastShownWhatsNewVersion)
        assertEquals("2024-01-01T00:00:00Z", reloaded.firstRunDate)
    }

    @Test
    fun `suppressing the onboarding marks its services step done, and undoing it brings the step back`() {
        // a cancelled scope: nothing is written while the temporary folder goes away
        val manager = StorageManagerImpl(storageFile(), Job().apply { cancel() })
        val services = InformationalOnboardingSteps.Services.id

        // Suppressing adds the services step to the processed steps and sets the flag.
        manager.setSuppressOnboarding(true)
        assertTrue(services in manager.storage.value.onboarding.processedInformationalSteps)
        assertTrue(manager.storage.value.suppressOnboarding)

        // Undoing removes the step again and clears the flag.
        manager.setSuppressOnboarding(false)
        assertFalse(services in manager.storage.value.onboarding.processedInformationalSteps)
        assertFalse(manager.storage.value.suppressOnboarding)
    }
}
