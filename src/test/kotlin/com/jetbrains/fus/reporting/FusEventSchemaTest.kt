/*
 * Checks the usage-statistics schema and logger. Events are registered on groups with typed
 * fields, and their field values are turned into a name-to-value map. The shared logger hands
 * every LogEvent to a writer that collects them in recorded. Assertions then read the group, the
 * action data and the session fields back from that list.
 */
package com.jetbrains.fus.reporting

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogWriter
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class FusEventSchemaTest {
    private enum class Speed { SLOW, FAST }

    private val recorded = mutableListOf<LogEvent>()
    /**
     * These four values come back as strings in each event's recorder version, session, build and
     * bucket, in that order.
     */
    private val logger = FeatureUsageLogger(3, "session", "2.5.1", 17, object : FeatureUsageLogWriter {
        override fun log(logEvent: LogEvent) {
            recorded += logEvent
        }
    })

    @Test
    fun `typed events record their values by field name, enums as their transform gives them`() {
        val group = EventLogGroup("group", 1, EventLogGroup.Type.COUNTER, null)
        val event = group.registerEvent(
            "moved",
            EventFields.Enum("speed", Speed::class.java, null) { it.name.lowercase() },
            EventFields.Enum<Speed>("plain"),
            EventFields.Long("distance"),
        )
        // Without a transform the enum's name is kept ("SLOW"), and the Long is stored unchanged.
        assertEquals(mapOf("speed" to "fast", "plain" to "SLOW", "distance" to 12L), event.data(Speed.FAST, Speed.SLOW, 12L))
    }

    @Test
    fun `the logger records each event with its group, the session's data and the group's kind`() {
        val counters = EventLogGroup("counters", 2, EventLogGroup.Type.COUNTER, null)
        val states = EventLogGroup("states", 5, EventLogGroup.Type.STATE, null)
        // This event takes its fields from a description class, which logVararg fills in through
        // its builder block.
        val clicked = counters.registerEvent("clicked") { FusFieldDescriptions.CpuPerformance() }
        val size = states.registerEvent("size", EventFields.Int("value"))

        logger.logVararg(clicked) { cpuTime = 1f }
        logger.log(size, 42)

        // Destructuring takes the first two records in logging order, so the click must be logged
        // before the state.
        val (click, state) = recorded
        assertEquals(LogEvent.Group("counters", 2), click.group)
        // A COUNTER group gives state = false; the STATE group below gives true.
        assertEquals(LogEvent.Action("clicked", mapOf("cpuTime" to 1f), state = false), click.event)
        assertEquals(listOf("3", "session", "2.5.1", "17"), listOf(click.recorder_version, click.session, click.build, click.bucket))
        assertEquals(LogEvent.Group("states", 5), state.group)
        assertEquals(mapOf("value" to 42), state.event.data)
        assertTrue(state.event.state)
        assertFalse(click.event.state)
    }
}
