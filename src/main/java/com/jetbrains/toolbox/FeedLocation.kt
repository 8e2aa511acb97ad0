/*
 * Describes a feed URL with optional authentication; only preview feeds skip updates when
 * unauthorized.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Authenticator

data class FeedLocation(
    val url: String,
    val authenticator: Authenticator? = null,
    val isPreview: Boolean = false,
) {
    val shouldSkipUpdateWhenUnauthorized: Boolean
        get() = isPreview
}
