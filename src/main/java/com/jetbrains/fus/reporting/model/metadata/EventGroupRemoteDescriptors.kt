/*
 * Serializable description of remotely defined event groups. Each group lists the build and
 * version ranges it applies to and may carry its own rules, and a shared rules object sits at the
 * top level. Every field except a group's id has a default, so JSON that leaves fields out still
 * decodes.
 */
package com.jetbrains.fus.reporting.model.metadata

import kotlinx.serialization.Serializable

@Serializable
data class EventGroupRemoteDescriptors(
    val groups: List<EventGroupRemoteDescriptor> = emptyList(),
    val rules: GroupRemoteRule? = null,
    val version: String? = null,
) {
    @Serializable
    data class EventGroupRemoteDescriptor(
        val id: String,
        val builds: List<GroupBuildRange> = emptyList(),
        val versions: List<GroupVersionRange> = emptyList(),
        val rules: GroupRemoteRule? = null,
    )

    @Serializable
    data class GroupBuildRange(val from: String? = null, val to: String? = null)

    @Serializable
    data class GroupVersionRange(val from: String? = null, val to: String? = null)

    @Serializable
    data class GroupRemoteRule(
        val event_id: Set<String> = emptySet(),
        val event_data: Map<String, Set<String>> = emptyMap(),
        val enums: Map<String, Set<String>> = emptyMap(),
        val regexps: Map<String, String> = emptyMap(),
    )
}
