/*
 * Serializable container of recorder, product and device strings plus Chunk records.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Chunk must also be serializable for this to compile.
 */
@Serializable
data class Metrics(val recorder: String, val product: String, val device: String, val records: List<Chunk>)
