/*
 * Samples CPU load and heap and non-heap memory usage into three queues, then reports averages and
 * maxima into FUS description objects or into log lines. `updatePerformanceData` must be called
 * repeatedly to fill the queues before `dumpMemory`, `dumpCpuPerformance` or `logMetrics` have
 * anything to report. The companion builds a text table when the class loads, and the log lines
 * and number format are read from it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.sun.management.OperatingSystemMXBean
import java.lang.management.ManagementFactory
import java.lang.management.MemoryMXBean
import java.lang.management.MemoryUsage
import java.util.Locale
import org.tinylog.kotlin.Logger

class PerformanceMetricsImpl(
    private val cpuMonitor: OperatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean,
    private val memoryMonitor: MemoryMXBean = ManagementFactory.getMemoryMXBean()
) : PerformanceMetrics {

    /**
     * Created with 200; the memory queues use the queue's default.
     */
    private val myCpuValues: EvictingQueue<Double> = EvictingQueue(200)
    private val myHeapMemoryValues = EvictingQueue<MemoryUsage>()
    private val myNonHeapMemoryValues = EvictingQueue<MemoryUsage>()

    /**
     * `NaN` samples are dropped first, and an empty list averages to `NaN`, which is then
     * formatted like any other number.
     */
    private fun averageCpu() = myCpuValues.elements.filterNot { it.isNaN() }.average().let { analyticsString(it) }
    /**
     * Converts nanoseconds to seconds, e.g. 2,500,000,000 becomes 2.5.
     */
    private fun cpuTime() = analyticsString(cpuMonitor.processCpuTime / 1e9)
    private fun systemLoadAverage() = cpuMonitor.systemLoadAverage
    private fun averageHeap() = humanMemorySize(myHeapMemoryValues.elements.map { it.used }.average())
    private fun averageNonHeap() = humanMemorySize(myNonHeapMemoryValues.elements.map { it.used }.average())


    /**
     * With `cpuOnly` set, only the CPU queue grows, so the memory averages lag behind the CPU
     * ones.
     */
    override fun updatePerformanceData(cpuOnly: Boolean) {
        myCpuValues.push(cpuMonitor.systemCpuLoad)
        if (cpuOnly) {
            return
        }

        // Null readings are skipped rather than stored.
        memoryMonitor.heapMemoryUsage?.let { myHeapMemoryValues.push(it) }
        memoryMonitor.nonHeapMemoryUsage?.let { myNonHeapMemoryValues.push(it) }
    }

    /**
     * Each field is written only when its queue yields a value, so fields with no data keep
     * whatever they held before.
     */
    override fun dumpMemory(to: FusFieldDescriptions.MemoryPerformance) {
        myHeapMemoryValues.average()?.let {
            to.averageHeap = humanMemorySize(it, withSpace = false)
        }

        myNonHeapMemoryValues.average()?.let {
            to.averageNonHeap = humanMemorySize(it, withSpace = false)
        }

        myHeapMemoryValues.max()?.let {
            to.maxHeap = humanMemorySize(it.toDouble(), withSpace = false)
        }

        myNonHeapMemoryValues.max()?.let {
            to.maxNonHeap = humanMemorySize(it.toDouble(), withSpace = false)
        }
    }

    /**
     * `MemoryUsage.max` is -1 when undefined, so those entries are dropped; the result is null
     * when nothing remains.
     */
    private fun EvictingQueue<MemoryUsage>.max() =
        elements.map { it.max }.filter { it != -1L }.maxOrNull()

    override fun dumpCpuPerformance(to: FusFieldDescriptions.CpuPerformance) {
        val cpuTime = cpuMonitor.processCpuTime

        // Drops `NaN` and -1.0 readings; samples 0.2, `NaN`, 0.4 give 0.3, and an empty list
        // leaves `averageUsage` untouched.
        myCpuValues.elements
            .filterNot { it.isNaN() || it == -1.0 }
            .average()
            .takeIf { !it.isNaN() }
            ?.let { to.averageUsage = it.toFloat() }

        // -1 marks process CPU time as unavailable, so the field is not set.
        if (cpuTime != -1L) {
            to.cpuTime = (cpuTime / 1e9).toFloat()
        }
    }

    /**
     * Average used memory over the recorded samples, or null when there are none.
     */
    private fun EvictingQueue<MemoryUsage>.average(): Double? {
        return elements.map { it.used }
            .average()
            .takeIf { !it.isNaN() }
    }

    override fun logMetrics() {
        // Entries from the table are joined around each value, then `trimIndent` strips common
        // leading indentation.
        Logger.info((STRINGS[5] + averageCpu() + STRINGS[12] + cpuTime() + STRINGS[1] + systemLoadAverage() + STRINGS[11]).trimIndent())

        Logger.info((STRINGS[6] + averageHeap() + STRINGS[13] + averageNonHeap() + STRINGS[9]).trimIndent())

        if (myHeapMemoryValues.elements.isNotEmpty() && myHeapMemoryValues.elements.isNotEmpty()) {
            // Reports the `max` of the first retained sample in each queue.
            Logger.info((STRINGS[0] + humanMemorySize(myHeapMemoryValues.elements[0].max.toDouble()) + STRINGS[10] + humanMemorySize(myNonHeapMemoryValues.elements[0].max.toDouble()) + STRINGS[8]).trimIndent())
        }
    }

    private fun analyticsString(value: Double): String {
        // `Locale.ENGLISH` keeps a dot as the decimal separator whatever the default locale is.
        return String.format(
            Locale.ENGLISH, STRINGS[2]!!, value
        )
    }

    companion object {
        // Encoded text for the log lines and the number format, decoded once when the class loads
        private val STRINGS: Array<String?> = arrayOfNulls<String>(18).also { table ->
            val count = unpackStrings(table, 0, "", '4'.code, 5)
            // Fills the table from the index where the first call stopped.
            unpackStrings(table, count, "", 2, 34)
        }

        // Splits length-prefixed chunks out of the packed text and decodes each into the table
        private fun unpackStrings(table: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
            var count = start
            var length = firstLength
            var offset = 0
            while (true) {
                table[count++] = decodeString(packed.substring(offset, offset + length), key)
                offset += length
                if (offset >= packed.length) {
                    return count
                }
                length = packed[offset].code
                offset++
            }
        }

        /**
         * XORs each char with `key` xor a mask that cycles over seven values by position, then
         * interns the result.
         */
        private fun decodeString(chunk: String, key: Int): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x49).toChar()
            }
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 9
                    1 -> 99
                    2 -> 81
                    3 -> 8
                    4 -> 8
                    5 -> 79
                    else -> 73
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
