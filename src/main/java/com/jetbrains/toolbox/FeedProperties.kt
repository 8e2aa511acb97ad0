/*
 * Wraps a string-to-string map of feed properties as a value type.
 */
package com.jetbrains.toolbox

data class FeedProperties(val properties: Map<String, String>)
