package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.valueMatches
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * An instance of [Service].
 */
interface ServiceInstance {
    /**
     * The ID of the instance.
     */
    val id: String

    /**
     * The name of the instance.
     */
    val name: String

    /**
     * The link(URL) to the remote endpoint of the service.
     */
    val instanceUrl: String

    /**
     * Get the parent service.
     */
    val parent: Service<ServiceInstance>

    /**
     * Returns the host of [instanceUrl]
     */
    fun domainName() = instanceUrl.toHttpUrl().host

    /**
     * Determine if this instance matches a text filter
     */
    fun matches(filter: String) = valueMatches(name, filter)
}
