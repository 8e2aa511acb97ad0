/*
 * Three kinds of URL failure, each carrying a short readable message.
 */
package com.jetbrains.toolbox

enum class UrlError(val text: String) {
    INVALID_URL("invalid URL"),
    UNAVAILABLE_SERVER("server unavailable"),
    INVALID_INSTANCE("not an instance URL")
}
