/*
 * Holds everything a token refresh request needs: the endpoint, the body parameters, an optional
 * authorization value, and whether the body is form-encoded or JSON.
 */
package com.jetbrains.toolbox.accounts

class RefreshConfiguration(
    val refreshUrl: String,
    val parameters: Map<String, String>,
    val authorization: String?,
    val contentType: ContentType
) {
    enum class ContentType {
        FORM_URL_ENCODED,
        JSON
    }
}
