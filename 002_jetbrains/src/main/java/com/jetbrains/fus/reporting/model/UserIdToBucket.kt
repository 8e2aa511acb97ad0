package com.jetbrains.fus.reporting.model

/** The bucket (0..255) that a device's events fall in; the same device always gets the same bucket. */
fun userIdToBucket(deviceId: String): Int = Math.floorMod(deviceId.hashCode(), BUCKETS)

private const val BUCKETS = 256
