package com.jetbrains.toolbox.accounts.oauth.space

/**
 * This many mebibytes, in bytes.
 */
internal val Int.MiB: Long
    get() = this * 1024L * 1024L
