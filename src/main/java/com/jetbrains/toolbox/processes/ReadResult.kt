/*
 * Names the two outcomes of a process read: new data arrived or none was available.
 */
package com.jetbrains.toolbox.processes

internal enum class ReadResult {
    NEW_DATA_ARRIVED,
    NOT_AVAILABLE,
}
