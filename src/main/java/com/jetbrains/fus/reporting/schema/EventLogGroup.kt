/*
 * Names a group by id and version and acts as the factory for its event ids. Each registerEvent
 * overload returns an id whose arity matches the fields passed, so log calls are checked against
 * those fields at compile time. Nothing records the registered ids, so registering the same name
 * twice yields two separate ids.
 */
package com.jetbrains.fus.reporting.schema

class EventLogGroup(val id: String, val version: Int, val type: Type, val description: String? = null) {

    enum class Type { COUNTER, STATE }

    fun registerEvent(eventId: String): EventId =
        EventId(this, eventId)

    fun <T1> registerEvent(eventId: String, field1: EventField<T1>): EventId1<T1> =
        EventId1(this, eventId, field1)

    fun <T1, T2> registerEvent(eventId: String, field1: EventField<T1>, field2: EventField<T2>): EventId2<T1, T2> =
        EventId2(this, eventId, field1, field2)

    fun <T1, T2, T3> registerEvent(
        eventId: String,
        field1: EventField<T1>,
        field2: EventField<T2>,
        field3: EventField<T3>,
    ): EventId3<T1, T2, T3> =
        EventId3(this, eventId, field1, field2, field3)

    fun <T : FieldListDescription> registerEvent(eventId: String, fields: () -> T): VarargEventId<T> =
        VarargEventId(this, eventId, fields)

    override fun toString(): String = "EventLogGroup(id=$id, version=$version, type=$type)"
}
