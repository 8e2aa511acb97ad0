package com.jetbrains.toolbox

/**
 * The free-form properties of a feed.
 */
data class FeedProperties(val properties: Map<String, String>)
