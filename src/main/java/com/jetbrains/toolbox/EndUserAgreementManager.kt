/*
 * Exposes the agreement text and a mutable flag recording whether it was accepted.
 */
package com.jetbrains.toolbox

interface EndUserAgreementManager {
    val euaText: String

    var accepted: Boolean
}
