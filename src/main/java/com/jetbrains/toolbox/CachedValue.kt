package com.jetbrains.toolbox

import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CachedValue<T>(
    private val TTL: Duration = Duration.ofHours(8),
    private val computeValue: suspend () -> T,
) {
    private val mutex = Mutex()
    private var lastUpdated: Instant = Instant.MIN
    private var value: T? = null

    suspend fun await(): T? {
        val cachedValue = getOrCompute()
        return cachedValue
    }

    private suspend fun getOrCompute(): T? = mutex.withLock {
        // If value is cached and not expired
        value?.let { cachedValue ->
            if (lastUpdated + TTL > Instant.now()) {
                return cachedValue
            }
        }

        // If value is not cached or expired, compute it
        // Drop the stale value before recomputing
        value = null

        val computed = computeValue()
        lastUpdated = Instant.now()
        value = computed

        return computed
    }
}
