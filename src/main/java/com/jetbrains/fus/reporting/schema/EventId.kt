/*
 * Event ids bind a group to an event name and a fixed number of typed fields. Their data methods
 * turn a caller's values into the name-keyed map that FeatureUsageLogger sends. The one-, two- and
 * three-field forms share eventData. The vararg form builds a fresh FieldListDescription on each
 * call and reads the fields that were set on it.
 */
package com.jetbrains.fus.reporting.schema

sealed class BaseEventId(val group: EventLogGroup, val eventId: String) {
    /**
     * Prints the group id and event id joined by a dot, e.g. "ide.start".
     */
    override fun toString(): String = "${group.id}.$eventId"
}

class EventId internal constructor(group: EventLogGroup, eventId: String) : BaseEventId(group, eventId)

class EventId1<T1> internal constructor(
    group: EventLogGroup,
    eventId: String,
    val field1: EventField<T1>,
) : BaseEventId(group, eventId) {
    fun data(value1: T1): Map<String, Any> = eventData(field1 to value1)
}

class EventId2<T1, T2> internal constructor(
    group: EventLogGroup,
    eventId: String,
    val field1: EventField<T1>,
    val field2: EventField<T2>,
) : BaseEventId(group, eventId) {
    fun data(value1: T1, value2: T2): Map<String, Any> = eventData(field1 to value1, field2 to value2)
}

class EventId3<T1, T2, T3> internal constructor(
    group: EventLogGroup,
    eventId: String,
    val field1: EventField<T1>,
    val field2: EventField<T2>,
    val field3: EventField<T3>,
) : BaseEventId(group, eventId) {
    fun data(value1: T1, value2: T2, value3: T3): Map<String, Any> =
        eventData(field1 to value1, field2 to value2, field3 to value3)
}

class VarargEventId<T : FieldListDescription> internal constructor(
    group: EventLogGroup,
    eventId: String,
    private val createFields: () -> T,
) : BaseEventId(group, eventId) {
    /**
     * createFields runs on every call, so values set by one builder never carry over into the next
     * event.
     */
    fun data(builder: T.() -> Unit): Map<String, Any> = createFields().apply(builder).data()
}

// A null value leaves its field out of the data.
private fun eventData(vararg values: Pair<EventField<*>, Any?>): Map<String, Any> {
    // LinkedHashMap keeps fields in argument order, so field1 comes before field2 in the resulting
    // data.
    val data = LinkedHashMap<String, Any>()
    for ((field, value) in values) {
        if (value != null) {
            @Suppress("UNCHECKED_CAST")
            data[field.name] = (field as EventField<Any>).toData(value)
        }
    }
    return data
}
