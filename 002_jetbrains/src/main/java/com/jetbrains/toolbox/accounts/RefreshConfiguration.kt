package com.jetbrains.toolbox.accounts

/**
 * How an account's token is refreshed: the url, the request parameters, the authorization header and the body's form.
 */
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
