package com.jetbrains.fus.reporting

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogWriter
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.fus.reporting.schema.FieldListDescription
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class FusEventSchemaTest {
    private enum class Speed { SLOW, FAST }

    private class Fields : FieldListDescription() {
        var first by field(EventFields.Int("first"))
        var second by field(EventFields.String("second", listOf("x", "y")))
        var third by field(EventFields.Boolean("third"))
    }

    private val recorded = mutableListOf<LogEvent>()
    private val logger = FeatureUsageLogger(3, "session", "2.5.1", 17, object : FeatureUsageLogWriter {
        override fun log(logEvent: LogEvent) {
            recorded += logEvent
        }
    })

    @Test
    fun `an event id stands once in its group`() {
        val group = EventLogGroup("group", 1, EventLogGroup.Type.COUNTER, null)
        group.registerEvent("opened")
        assertFailsWith<IllegalArgumentException> { group.registerEvent("opened", EventFields.Int("count")) }
    }

    @Test
    fun `typed events record their values by field name, enums as their transform gives them`() {
        val group = EventLogGroup("group", 1, EventLogGroup.Type.COUNTER, null)
        val event = group.registerEvent(
            "moved",
            EventFields.Enum("speed", Speed::class.java, null) { it.name.lowercase() },
            EventFields.Enum<Speed>("plain"),
            EventFields.Long("distance"),
        )
        assertEquals(mapOf("speed" to "fast", "plain" to "SLOW", "distance" to 12L), event.data(Speed.FAST, Speed.SLOW, 12L))
    }

    @Test
    fun `a field list records only the properties set, in the order declared`() {
        val fields = Fields()
        fields.third = true
        fields.first = 4
        fields.second = "x"
        fields.second = null
        assertEquals(listOf("first" to 4, "third" to true), fields.data().toList())
    }

    @Test
    fun `the logger records each event with its group, the session's data and the group's kind`() {
        val counters = EventLogGroup("counters", 2, EventLogGroup.Type.COUNTER, null)
        val states = EventLogGroup("states", 5, EventLogGroup.Type.STATE, null)
        val clicked = counters.registerEvent("clicked") { Fields() }
        val size = states.registerEvent("size", EventFields.Int("value"))

        logger.logVararg(clicked) { first = 1 }
        logger.log(size, 42)

        val (click, state) = recorded
        assertEquals(LogEvent.Group("counters", 2), click.group)
        assertEquals(LogEvent.Action("clicked", mapOf("first" to 1), state = false), click.event)
        assertEquals(listOf("3", "session", "2.5.1", "17"), listOf(click.recorder_version, click.session, click.build, click.bucket))
        assertEquals(LogEvent.Group("states", 5), state.group)
        assertEquals(mapOf("value" to 42), state.event.data)
        assertTrue(state.event.state)
        assertFalse(click.event.state)
    }

    @Test
    fun `the baseline of a group is recorded as its baseline event`() {
        val group = EventLogGroup("states", 5, EventLogGroup.Type.STATE, null)
        logger.logBaseline(group)
        assertEquals("states", recorded.single().group.id)
        assertEquals(FeatureUsageLogger.BASELINE_EVENT_ID, recorded.single().event.id)
    }
}
