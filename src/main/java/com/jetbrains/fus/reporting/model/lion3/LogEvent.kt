/*
 * Serializable shape of one recorded event. It holds a header with recorder, session, build,
 * bucket and time, then the group id and version, then the action. The action carries its data
 * map, a state flag and a count that defaults to 1.
 */
package com.jetbrains.fus.reporting.model.lion3

import kotlinx.serialization.Serializable

@Serializable
data class LogEvent(
    val recorder_version: String,
    val session: String,
    val build: String,
    val bucket: String,
    val time: Long,
    val group: Group,
    val event: Action,
) {
    @Serializable
    data class Group(val id: String, val version: Int)

    /**
     * The data map holds values of mixed types under Any, so each value is written through
     * EventDataSerializer.
     */
    @Serializable
    data class Action(
        val id: String,
        var data: Map<String, @Serializable(with = EventDataSerializer::class) Any> = emptyMap(),
        val state: Boolean = false,
        val count: Int = 1,
    )

    companion object {
        private var guardFlags: Any? = null
        private var flowMarkers: IntArray? = null

        @JvmStatic
        fun guardFlags(): Any? = guardFlags

        @JvmStatic
        fun flowMarkers(): IntArray? = flowMarkers

        @JvmStatic
        fun updateFlowMarkers(markers: IntArray) {
            flowMarkers = markers
        }
    }
}
