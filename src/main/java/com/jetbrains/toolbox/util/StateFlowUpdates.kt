/*
 * Helpers for StateFlows: an atomic find-and-update on a list, and waiting for the first non-null
 * value.
 */
package com.jetbrains.toolbox.util

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * The matching element is replaced in a copied list that is published with compareAndSet. On
 * contention the loop retries, so update can run more than once. If nothing matches, absent is
 * updated and appended; if absent is null, the result is null and nothing changes.
 */
fun <T> MutableStateFlow<List<T>>.getAndUpdateInPlace(absent: T? = null, update: (T) -> T, predicate: (T) -> Boolean): T? {
    while (true) {
        val current = value
        val index = current.indexOfFirst(predicate)
        val updated = when {
            index >= 0 -> update(current[index])
            absent != null -> update(absent)
            else -> return null
        }
        val next = current.toMutableList().apply { if (index >= 0) set(index, updated) else add(updated) }
        if (compareAndSet(current, next)) return updated
    }
}

suspend fun <T : Any> Flow<T?>.firstNotNull(): T = filterNotNull().first()
