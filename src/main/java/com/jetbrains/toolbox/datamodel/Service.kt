package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.valueMatches
import kotlinx.coroutines.flow.StateFlow

/**
 * An entity of a third party service, and as part of that, created instances of that service.
 * It doesn't have a type associated with it, the type is determined by the type of [ServiceInstance].
 * The entity can host multiple instances of the service, but it can also only host a single instance (determined by [allowsMultipleInstances]).
 */
interface Service<out I: ServiceInstance> {
    val id: String

    /**
     * The list of instances for this service.
     */
    val serviceInstances: StateFlow<List<I>>

    /**
     * Whether multiple instances can be created from this Service
     */
    val allowsMultipleInstances: Boolean

    /**
     * Whether the user is required to log in to use this service.
     */
    val requiresLogin: Boolean

    /**
     * Connects to the given config.
     */
    suspend fun connect(config: ServiceConfig)

    suspend fun disconnect(instanceId: String)

    /**
     * Holds the information about this Service (such as its name).
     */
    val info: StateFlow<ServiceInfo>

    /**
     * Update this service with the new information.
     * @return Whether this was an actual update or a no-op (i.e. the provided [ServiceInfo] was the same as the old one)
     */
    fun update(serviceInfo: ServiceInfo): Boolean

    /**
     * Determine if this Service matches a text filter
     */
    fun matches(filter: String): Boolean =
        valueMatches(info.value.name, filter)

    /**
     * The FUS id for this service
     */
    val fusId: String

}
