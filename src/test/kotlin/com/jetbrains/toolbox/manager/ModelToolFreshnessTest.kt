package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.datamodel.Freshness
import com.jetbrains.toolbox.datamodel.FreshnessPeriod
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit.DAYS
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import org.junit.jupiter.api.io.TempDir

class ModelToolFreshnessTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `a tool's freshness only moves on towards installed, and only while it is fresh`() {
        val now = Instant.now()
        val explored = FreshnessPeriod(Freshness.Explored, now.plus(3, DAYS))
        val expired = FreshnessPeriod(Freshness.Unseen, now.minus(1, DAYS))
        val file = File(dir, "state.json").apply { writeText("""{"lastStartedVersion": "1.0"}""") }
        // a cancelled scope: nothing is written while the temporary folder goes away
        val manager = StorageManagerImpl(file, Job().apply { cancel() })
        manager.storage.update { it.copy(toolFreshness = mapOf("explored" to explored, "expired" to expired)) }

        // a tool launched yesterday and never seen counts as unseen, so it may become explored
        manager.setToolFreshness("new", now.minus(1, DAYS), Freshness.Explored)
        assertEquals(Freshness.Explored, manager.storage.value.toolFreshness["new"]?.freshness)

        // no way back to unseen, nothing for an expired period, nothing for a tool without a launch date
        manager.setToolFreshness("explored", null, Freshness.Unseen)
        manager.setToolFreshness("expired", null, Freshness.Installed)
        manager.setToolFreshness("undated", null, Freshness.Explored)
        assertEquals(explored, manager.storage.value.toolFreshness["explored"])
        assertEquals(expired, manager.storage.value.toolFreshness["expired"])
        assertEquals(null, manager.storage.value.toolFreshness["undated"])

        manager.setToolFreshness("explored", null, Freshness.Installed)
        assertEquals(Freshness.Installed, manager.storage.value.toolFreshness["explored"]?.freshness)
    }
}
