/*
 * Maps a device id to a bucket in 0..255; floorMod turns a hash of -1 into 255 rather than -1.
 */
package com.jetbrains.fus.reporting.model

fun userIdToBucket(deviceId: String): Int = Math.floorMod(deviceId.hashCode(), BUCKETS)

private const val BUCKETS = 256
