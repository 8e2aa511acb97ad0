package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Authenticator

/**
 * Where a feed is downloaded from, and the account that authorizes the download.
 */
data class FeedLocation(
    val url: String,
    val authenticator: Authenticator? = null,
    val isPreview: Boolean = false,
) {
    /**
     * A preview feed that refuses the account is not asked again for a while.
     */
    val shouldSkipUpdateWhenUnauthorized: Boolean
        get() = isPreview
}
