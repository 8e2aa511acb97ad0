/*
 * Tracks every progress created here and pushes one merged summary to notifications whenever any
 * of them changes. Each createProgress launches a coroutine in the manager's own supervisor scope.
 * That coroutine mirrors the progress state and current step into a sorted map keyed by id until
 * the state reports finished, then removes the entry. publish builds the summary from the map
 * under a lock and sends it only when it differs from the last one sent.
 */
package com.jetbrains.toolbox

import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

class ProgressManager(private val notifications: Notifications) : CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default

    /**
     * Ids start at 1 and only grow, so the sorted map lists progresses in creation order.
     */
    private val myNextId = AtomicInteger()
    private val running = ConcurrentSkipListMap<Int, ProgressData>()
    private var lastSent: ProgressData? = null

    fun createProgress(title: String, type: ActionProgress.ProgressType, cancelable: Boolean = false): ActionProgress =
        ActionProgress(
            myNextId.incrementAndGet(),
            MutableStateFlow(ProgressState(title, type, 0L, isCancelable = cancelable)),
        ).also { progress -> launch { follow(progress) } }

    // Keeps the progress among the running ones until it finishes
    private suspend fun follow(progress: ActionProgress) {
        // takeWhile stops at the first finished state, and that state itself is never stored in
        // the map.
        combine(progress.state, progress.currentStep, ::Pair).takeWhile { !it.first.isFinished }.collect { (state, step) ->
            running[progress.id] = ProgressData(
                progress.id.toString(), state.title, step, state.totalSteps, 0L, state.type, false,
                state.isCancelable, state.error.orEmpty(), emptyList(),
            )
            publish()
        }
        running.remove(progress.id)
        publish()
    }

    // Tells the launcher the steps of the running progresses that show, each of them as a subprogress
    @Synchronized
    private fun publish() {
        // HIDDEN entries never appear, and only NORMAL ones with a positive total count toward the
        // sums. For example, NORMAL 2/4 and NORMAL 1/3 give 3/7, and an INDETERMINATE entry adds
        // nothing. With no counted entry the summary is INDETERMINATE.
        val shown = running.values.filter { it.progressType != ActionProgress.ProgressType.HIDDEN }
        val counted = shown.filter { it.progressType == ActionProgress.ProgressType.NORMAL && it.totalSteps > 0 }
        val data = ProgressData(
            "", "", counted.sumOf { it.currentStep }, counted.sumOf { it.totalSteps }, 0L,
            if (counted.isEmpty()) ActionProgress.ProgressType.INDETERMINATE else ActionProgress.ProgressType.NORMAL,
            shown.any { it.progressType == ActionProgress.ProgressType.INFERIOR }, false, "", shown,
        )
        // Skips the call when the new summary equals the last one. lastSent is only read and
        // written inside this synchronized method.
        if (data != lastSent) {
            lastSent = data
            notifications.setProgress(data)
        }
    }
}
