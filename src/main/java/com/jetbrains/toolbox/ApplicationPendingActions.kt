/*
 * Tracks at most one running action per application channel directory and exposes that map as a
 * state flow. subscribe registers a progress under the directory and launches a watcher that
 * removes it once the progress finishes. A second action for the same directory, or any action
 * while everything is locked, is refused with null. waitNoPendingActionsAndLockAll blocks new
 * actions, waits for the map to empty, then runs its block.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ApplicationPendingActions(private val progressManager: ProgressManager) : CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default

    private val myPending = MutableStateFlow<Map<File, ActionProgress>>(emptyMap())
    val pending: StateFlow<Map<File, ActionProgress>> = myPending.asStateFlow()

    private val myLockAll = Mutex()
    @Volatile
    private var myAllLocked = false

    fun subscribe(item: LocalFeedItem, progress: ActionProgress): ActionProgress? {
        val key = item.channel.channelDirectory
        // Check and insert share one monitor, so two callers cannot both claim the same directory.
        synchronized(this) {
            if (myAllLocked || key in myPending.value) return null
            myPending.value = myPending.value + (key to progress)
        }
        launch {
            progress.awaitFinish()
            synchronized(this@ApplicationPendingActions) {
                // The entry is removed only if it still maps to this exact progress.
                if (myPending.value[key] === progress) myPending.value = myPending.value - key
            }
        }
        return progress
    }

    fun subscribe(item: LocalFeedItem, title: String, type: ActionProgress.ProgressType): ActionProgress? {
        val progress = progressManager.createProgress(title, type)
        // A refused registration closes the progress it just created.
        return subscribe(item, progress) ?: run {
            progress.close()
            null
        }
    }

    fun isUnderProgress(item: LocalFeedItem): ActionProgress? = myPending.value[item.channel.channelDirectory]

    suspend fun waitNoPendingActionsAndLockAll(block: suspend () -> Unit) {
        // The mutex lets only one lock-all caller hold the flag at a time, so one caller cannot
        // clear it while another is still waiting.
        myLockAll.withLock {
            synchronized(this) { myAllLocked = true }
            try {
                myPending.first { it.isEmpty() }
                block()
            } finally {
                synchronized(this) { myAllLocked = false }
            }
        }
    }
}
