/*
 * Turns typed event ids into LogEvent records and hands each one to the injected writer. Each log
 * overload converts its arguments into a field-name-to-value map through the event id's data
 * method, or uses an empty map, and then funnels into the private write. write stamps the record
 * with the recorder version, session, build and bucket fixed at construction, plus the current
 * wall-clock time.
 */
package com.jetbrains.fus.reporting.lion3

import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.schema.EventId
import com.jetbrains.fus.reporting.schema.EventId1
import com.jetbrains.fus.reporting.schema.EventId2
import com.jetbrains.fus.reporting.schema.EventId3
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.fus.reporting.schema.FieldListDescription
import com.jetbrains.fus.reporting.schema.VarargEventId

class FeatureUsageLogger(
    private val recorderVersion: Int,
    private val sessionId: String,
    private val build: String,
    private val bucket: Int,
    private val writer: FeatureUsageLogWriter,
) {
    fun log(eventId: EventId) = write(eventId.group, eventId.eventId, emptyMap())

    fun <T1> log(eventId: EventId1<T1>, value1: T1) =
        write(eventId.group, eventId.eventId, eventId.data(value1))

    fun <T1, T2> log(eventId: EventId2<T1, T2>, value1: T1, value2: T2) =
        write(eventId.group, eventId.eventId, eventId.data(value1, value2))

    fun <T1, T2, T3> log(eventId: EventId3<T1, T2, T3>, value1: T1, value2: T2, value3: T3) =
        write(eventId.group, eventId.eventId, eventId.data(value1, value2, value3))

    fun <T : FieldListDescription> logVararg(eventId: VarargEventId<T>, builder: T.() -> Unit) =
        write(eventId.group, eventId.eventId, eventId.data(builder))

    /**
     * Sends the reserved baseline id with empty data for any group; no registered event id is
     * needed.
     */
    fun logBaseline(group: EventLogGroup) = write(group, BASELINE_EVENT_ID, emptyMap())

    /**
     * The state flag is true only for groups of type STATE. Recorder version and bucket are sent
     * as strings, so bucket 7 becomes "7".
     */
    private fun write(group: EventLogGroup, eventId: String, data: Map<String, Any>) {
        writer.log(
            LogEvent(
                recorder_version = recorderVersion.toString(),
                session = sessionId,
                build = build,
                bucket = bucket.toString(),
                time = System.currentTimeMillis(),
                group = LogEvent.Group(group.id, group.version),
                event = LogEvent.Action(eventId, data, state = group.type == EventLogGroup.Type.STATE),
            )
        )
    }

    companion object {
        const val BASELINE_EVENT_ID = "baseline"
    }
}
