/*
 * Sets the 5 MiB (5 × 1024 × 1024 = 5,242,880 bytes) limit that the Space details and logo
 * requests pass to each download.
 */
package com.jetbrains.toolbox.accounts.oauth.space

internal const val MAX_DOWNLOAD_SIZE = 5L * 1024 * 1024
