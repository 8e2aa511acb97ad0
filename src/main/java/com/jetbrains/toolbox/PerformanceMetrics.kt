/*
 * Declares how to refresh performance data (optionally CPU only), write memory or CPU figures into
 * given descriptions, and log them.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.CpuPerformance
import com.jetbrains.toolbox.fus.FusFieldDescriptions.MemoryPerformance

interface PerformanceMetrics {
    fun updatePerformanceData(cpuOnly: Boolean = false)
    fun dumpMemory(to: MemoryPerformance)
    fun dumpCpuPerformance(to: CpuPerformance)
    fun logMetrics()
}
