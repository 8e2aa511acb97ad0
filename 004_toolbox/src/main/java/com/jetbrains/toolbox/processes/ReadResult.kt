package com.jetbrains.toolbox.processes

/**
 * What a read of the bytes available on a stream found.
 */
internal enum class ReadResult {
    NEW_DATA_ARRIVED,
    NOT_AVAILABLE,
}
