/*
 * Validation-specific reporting exception whose construction checks the shared lastMessage before
 * finishing.
 */
package com.jetbrains.fus.reporting.model.exceptions

import com.jetbrains.toolbox.fus.Fus

open class FusReportingValidationException(message: String) : FusReportingException(message) {
    init {
        // Only while lastMessage is null does construction set the guard groups to a two-slot
        // array of nulls.
        if (lastMessage == null) {
            Fus.GroupCollection.FusGroup.setGuardGroups(arrayOfNulls<Fus.GroupCollection.FusGroup>(2))
        }
    }
}
