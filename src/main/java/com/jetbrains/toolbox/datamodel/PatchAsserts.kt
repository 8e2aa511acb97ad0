/*
 * Serializable patch assertions holding stopwords, which default to a fresh PatchAssertsStopwords
 * instance.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class PatchAsserts(
    val stopwords: PatchAssertsStopwords = PatchAssertsStopwords()
)
