package com.jetbrains.fus.reporting

import com.intellij.internal.statistic.eventLog.EventLogBuild
import com.intellij.internal.statistic.eventLog.validator.SensitiveDataValidator
import com.intellij.internal.statistic.eventLog.validator.SimpleValidationRuleStorage
import com.intellij.internal.statistic.eventLog.validator.ValidationRuleStorage
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors.EventGroupRemoteDescriptor
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors.GroupBuildRange
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors.GroupRemoteRule
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors.GroupVersionRange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FusValidationRulesTest {
    private val descriptors = EventGroupRemoteDescriptors(
        groups = listOf(
            EventGroupRemoteDescriptor(
                id = "ui",
                builds = listOf(GroupBuildRange(from = "2.1", to = "3.0")),
                versions = listOf(GroupVersionRange(from = "2")),
                rules = GroupRemoteRule(
                    event_id = setOf("clicked", "{enum:opened|closed}"),
                    event_data = mapOf(
                        "action" to setOf("{enum#actions}"),
                        "build" to setOf("{regexp#version}"),
                        "tab" to setOf("{enum:tools|projects}", "about"),
                    ),
                    enums = mapOf("actions" to setOf("OPEN", "CLOSE")),
                ),
            ),
        ),
        rules = GroupRemoteRule(regexps = mapOf("version" to "\\d+(\\.\\d+)*")),
    )
    private val validator: SensitiveDataValidator<ValidationRuleStorage<EventLogBuild>> =
        SensitiveDataValidator(SimpleValidationRuleStorage(descriptors) { EventLogBuild.fromString(it) })

    private fun event(id: String, data: Map<String, Any>, group: String = "ui", version: Int = 2, build: String = "2.5.1") =
        LogEvent("1", "session", build, "0", 0L, LogEvent.Group(group, version), LogEvent.Action(id, data))

    private fun report(vararg events: LogEvent) =
        ValidatedFusReport("product", "device", "1", null, listOf(ValidatedFusRecord(events.toList())))

    @Test
    fun `build numbers compare part by part and text that is no build number gives none`() {
        assertTrue(EventLogBuild.fromString("2.10")!! > EventLogBuild.fromString("2.9.5")!!)
        assertEquals(EventLogBuild.fromString("2.1"), EventLogBuild.fromString("2.1.0"))
        assertNull(EventLogBuild.fromString("2.x"))
        assertNull(EventLogBuild.fromString(""))
    }

    @Test
    fun `events of groups, versions, builds and ids that the rules don't name are dropped`() {
        val kept = event("opened", emptyMap())
        val validated = validator.validateReport(
            report(
                kept,
                event("opened", emptyMap(), group = "other"),
                event("opened", emptyMap(), version = 1),
                event("opened", emptyMap(), build = "3.0"),
                event("opened", emptyMap(), build = "dev"),
                event("renamed", emptyMap()),
            )
        )
        assertEquals(listOf(kept), validated!!.records.single().events.toList())
    }

    @Test
    fun `values that match none of their field's rules are left out`() {
        val data = mapOf<String, Any>(
            "action" to "OPEN",
            "build" to JsonPrimitive("2.5.1"),
            "tab" to "about",
            "user" to "someone",
            "unknown" to "CLOSE",
        )
        val invalid = mapOf<String, Any>("action" to "DELETE", "build" to "2.5-beta", "tab" to "services")
        val validated = validator.validateReport(report(event("clicked", data), event("closed", invalid)))!!
        val (first, second) = validated.records.single().events.toList()
        assertEquals(mapOf("action" to "OPEN", "build" to JsonPrimitive("2.5.1"), "tab" to "about"), first.event.data)
        assertEquals(emptyMap(), second.event.data)
    }

    @Test
    fun `a report of which nothing may be sent gives none, and rules read from json apply after an update`() {
        val storage = SimpleValidationRuleStorage(EventGroupRemoteDescriptors()) { EventLogBuild.fromString(it) }
        val validator = SensitiveDataValidator(storage)
        assertNull(validator.validateReport(report(event("clicked", emptyMap()))))

        storage.update(Json.decodeFromString(EventGroupRemoteDescriptors.serializer(), """{"groups":[{"id":"ui","rules":{"event_id":["clicked"]}}]}"""))
        assertEquals("clicked", validator.validateReport(report(event("clicked", emptyMap())))!!.records.single().events.single().event.id)
    }
}
