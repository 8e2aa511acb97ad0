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

/**
 * The actions under way on the tools, one at most per channel. An action holds its channel
 * until its progress finishes; while all are locked, no new action starts.
 */
class ApplicationPendingActions(private val progressManager: ProgressManager) : CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default

    private val myPending = MutableStateFlow<Map<File, ActionProgress>>(emptyMap())
    val pending: StateFlow<Map<File, ActionProgress>> = myPending.asStateFlow()

    private val myLockAll = Mutex()
    @Volatile
    private var myAllLocked = false

    /**
     * Registers [progress] as the action on the channel of [item].
     *
     * @return the progress, or null when another action holds the channel or all are locked.
     */
    fun subscribe(item: LocalFeedItem, progress: ActionProgress): ActionProgress? {
        val key = item.channel.channelDirectory
        synchronized(this) {
            if (myAllLocked || key in myPending.value) return null
            myPending.value = myPending.value + (key to progress)
        }
        launch {
            progress.awaitFinish()
            synchronized(this@ApplicationPendingActions) {
                if (myPending.value[key] === progress) myPending.value = myPending.value - key
            }
        }
        return progress
    }

    /**
     * Starts an action of its own progress on the channel of [item]; the caller closes it.
     *
     * @return the progress, or null when the channel is busy.
     */
    fun subscribe(item: LocalFeedItem, title: String, type: ActionProgress.ProgressType): ActionProgress? {
        val progress = progressManager.createProgress(title, type)
        return subscribe(item, progress) ?: run {
            progress.close()
            null
        }
    }

    fun isUnderProgress(item: LocalFeedItem): ActionProgress? = myPending.value[item.channel.channelDirectory]

    /**
     * Refuses new actions, waits until the running ones finish, runs [block], then lets actions start again.
     */
    suspend fun waitNoPendingActionsAndLockAll(block: suspend () -> Unit) {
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
