// Stand-in for an outside library (the usage-statistics validator, com.intellij.internal.statistic.eventLog)
// that no registry serves: only the members this program calls, written for it.
package com.intellij.internal.statistic.eventLog.validator

import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Keeps out of a report what the rules don't allow: events of unknown groups, versions or builds and with
 * unknown ids are dropped, and so are field values that match none of their field's rules.
 */
class SensitiveDataValidator<S : ValidationRuleStorage<*>>(private val storage: S) {

    /** The report with only what may be sent, or null where nothing of it may be sent. */
    fun validateReport(report: ValidatedFusReport): ValidatedFusReport? {
        val records = report.records.mapNotNull { record ->
            record.events.mapNotNull(::validateEvent).takeIf { it.isNotEmpty() }?.let(::ValidatedFusRecord)
        }
        if (records.isEmpty()) return null
        return ValidatedFusReport(report.product, report.device, report.recorder, report.internal, records)
    }

    fun validateEvent(event: LogEvent): LogEvent? {
        val rules = storage.getGroupRules(event.group.id, event.group.version, event.build) ?: return null
        if (!rules.acceptsEventId(event.event.id)) return null
        val data = event.event.data.filter { (field, value) ->
            values(value).let { values -> values != null && values.all { rules.acceptsValue(field, it) } }
        }
        return event.copy(event = event.event.copy(data = data))
    }

    // The values as text; a list gives each element, other structures are not accepted.
    private fun values(value: Any): List<String>? = when (value) {
        is JsonArray -> value.map { (it as? JsonPrimitive)?.content ?: return null }
        is JsonPrimitive -> listOf(value.content)
        is JsonElement -> null
        is Collection<*> -> value.map { it?.toString() ?: return null }
        else -> listOf(value.toString())
    }
}
