/*
 * Turns a validated usage record into the text form of its event count, exposed as recordSummary.
 * A record with no events gives "0".
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord

private object ReportSendingEventsUnsafeLambda : Function1<ValidatedFusRecord, CharSequence> {
    override fun invoke(validatedRecord: ValidatedFusRecord): CharSequence {
        return validatedRecord.events.count().toString()
    }
}

internal val recordSummary: (ValidatedFusRecord) -> CharSequence = ReportSendingEventsUnsafeLambda
