/*
 * Holds one serializable record: a group and a common event with session metadata, most of it
 * filled by defaults.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.Build
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * The event field uses its own serializer, and time defaults to epoch milliseconds read when the
 * object is constructed.
 */
@Serializable
data class Event(
    val group: Group,
    @Serializable(CommonEventSerializer::class)
    val event: CommonEvent,

    val bucket: String = "94M(7\"!D>",
    val session: String,
    val recorder_version: String = "",
    val build: String = Build.version,
    val time: Long = Instant.now().toEpochMilli()
)
